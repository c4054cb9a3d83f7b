// Stand-in for the messaging plugin's background service: its executor G hands each message to the
// Dart side over the messenger stand-in and counts the latch down when Dart has replied.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch
import y7.f_2

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        var messenger = f_2()

        fun e(intent: Intent, latch: CountDownLatch) =
            messenger.send("plugins.flutter.io/firebase_messaging_background", intent) { latch.countDown() }
    }

    companion object {
        @JvmField
        val G = BackgroundExecutor()
    }
}
