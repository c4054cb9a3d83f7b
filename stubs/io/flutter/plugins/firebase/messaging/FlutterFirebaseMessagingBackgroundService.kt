// Stand-in for the messaging plugin's background service: its background executor hands each
// message to the Dart side over the messenger stand-in and counts the latch down when Dart has
// replied.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        var messenger = BinaryMessenger()

        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) =
            messenger.send("plugins.flutter.io/firebase_messaging_background", intent) { latch.countDown() }
    }

    companion object {
        @JvmField
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}
