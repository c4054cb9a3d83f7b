package model

import java.util.SortedSet
import java.util.TreeSet

/** An immutable sorted set of document keys; insert returns a new set. */
class SnapshotVersion private constructor(val keys: SortedSet<String>) {
    fun insert(key: String) = SnapshotVersion(TreeSet(keys).apply { add(key) })

    companion object {
        val NONE = SnapshotVersion(TreeSet())
    }
}
