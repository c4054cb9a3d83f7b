package engine

/** Supplies a value, or throws; the caller hands it in. */
fun interface ValueSupplier<T> {
    fun supply(): T
}
