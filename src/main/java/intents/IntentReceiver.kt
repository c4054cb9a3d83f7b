package intents

import android.content.Intent

/** Receives an intent that a task forwards; the caller hands it in. */
fun interface IntentReceiver {
    fun receive(intent: Intent)
}
