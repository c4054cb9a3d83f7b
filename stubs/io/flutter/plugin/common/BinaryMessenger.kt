// Stand-ins for Flutter's binary messenger and event sink. The handler set for a channel stands for
// the Dart side. Messages stay objects: no engine here encodes them.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: (message: Any?, reply: (Any?) -> Unit) -> Unit) {
        handlers[channel] = handler
    }

    /** Delivers the message to the channel's handler and passes its reply back; null when none is set. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        val handler = handlers[channel]
        if (handler == null) reply?.invoke(null) else handler(message, reply ?: {})
    }
}

class EventChannel {
    class EventSink(private val messenger: BinaryMessenger, private val channel: String) {
        fun success(event: Any?) = messenger.send(channel, event, null)
    }
}
