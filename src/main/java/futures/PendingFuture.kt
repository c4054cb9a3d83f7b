package futures

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Future

/** A future that waiters block on; it settles once, and a second settle changes nothing. */
class PendingFuture : AbstractFuture<Any?>() {
    /** The future whose outcome this one takes over, until it has done so. */
    var inputFuture: ListenableFuture<*>? = null

    fun setFailure(failure: Throwable?) = setException(failure!!)

    fun complete(value: Any?) = set(value)
}

object FutureUtils {
    /** The value of a done future; ExecutionException when it failed. */
    fun <V> getDone(future: Future<V>): V = Futures.getDone(future)
}
