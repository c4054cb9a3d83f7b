/*
 * Keeps plugin caches in one map shared by every instance.
 */
package registry

/** The plugin caches. */
class CacheRegistry {
    fun clearAll() = caches.clear()

    companion object {
        val caches = HashMap<String, Any?>()
    }
}
