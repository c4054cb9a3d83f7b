// Stand-in for Flutter's message channel: sends on its messenger under its name. The codec and task
// queue are taken as given; the messenger stand-in passes messages as objects.
package io.flutter.plugin.common

class BasicMessageChannel(private val messenger: BinaryMessenger, private val name: String, codec: Any?, taskQueue: Any?) {
    fun send(message: Any?, reply: ((Any?) -> Unit)?) = messenger.send(name, message, reply)
}
