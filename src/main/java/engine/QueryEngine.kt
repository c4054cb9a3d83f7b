package engine

import local.LocalStore
import model.SnapshotVersion
import mutation.Mutation

/** Computes view changes from the local store's queued mutations. */
class QueryEngine(private val localStore: LocalStore) {
    /** For each key, the current user's latest local mutation on it, or null when there is none. */
    fun queryKeys(keys: SnapshotVersion): Map<String, Mutation?> {
        val mutations = localStore.allBatches().flatMap { it.mutations }
        return keys.keys.associateWith { key -> mutations.lastOrNull { it.key == key } }
    }
}
