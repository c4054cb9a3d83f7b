package pigeon

import io.flutter.plugin.common.BinaryMessenger

/** A native JavaScript channel, sent to Dart through its API holder. */
class WebViewHandle(val holder: ChannelApi)

/** The JavaScript channel API, with the context that its calls go through. */
class ChannelApi(val context: ApiContext)

/** The channel API's context: messenger, instance manager and the codec its messages use. */
class ApiContext(val messenger: BinaryMessenger, val instanceManager: InstanceRegistry, private val codec: Any? = null) {
    fun codec() = codec
}

/** Registry of native instances: holds only what was added to it. */
class InstanceRegistry {
    private val instances = HashSet<Any>()

    fun addInstance(instance: Any) = instances.add(instance)

    fun containsInstance(instance: Any) = instance in instances
}

/** Passes a channel's reply on to its ReplyHandler; kind says which call it answers. */
class ReplyCallback(val handler: reply.ReplyHandler, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) = handler.onReply(reply)
}

class PlatformException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

object ArgumentChecks {
    fun rejectNull(message: String) {
        throw NullPointerException(message)
    }
}
