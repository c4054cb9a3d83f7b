package registry

/** The plugin caches. */
class CacheRegistry {
    fun clearAll() = caches.clear()

    companion object {
        val caches = HashMap<String, Any?>()
    }
}

/** The plugin channels, by name. */
object ChannelRegistry {
    val channels = HashMap<String, Any?>()
}
