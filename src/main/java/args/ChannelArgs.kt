package args

/** Builds the argument list sent over a channel. */
object ChannelArgs {
    fun wrap(handle: Any?, message: Any?) = listOf(handle, message)
}
