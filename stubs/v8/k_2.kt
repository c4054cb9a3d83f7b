// Stand-in for Flutter's message channel: sends on its messenger under its name. The codec and task
// queue are taken as given; the messenger stand-in passes messages as objects.
package v8

import y7.f_2

class k_2(private val messenger: f_2, private val name: String, codec: Any?, taskQueue: Any?) {
    fun j(message: Any?, reply: ((Any?) -> Unit)?) = messenger.send(name, message, reply)
}
