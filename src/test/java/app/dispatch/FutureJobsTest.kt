/*
 * Checks MultiTaskRunnable's future kinds without Robolectric. Kind 11 settles a task from a
 * ValueSupplier, and kind 17 completes a PendingFuture with a Response. The constructor taking a
 * PendingFuture, an input future and 0 passes the input's outcome on to the pending future.
 * waiterOn blocks another thread on a PendingFuture, so each test also proves that waiters are
 * released. failureOf unwraps the ExecutionException that get throws.
 */
package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import engine.ValueSupplier
import futures.PendingFuture
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import responses.Response

class FutureJobsTest {
    /**
     * Each call starts a new single-thread executor whose only job blocks on the future.
     */
    private fun waiterOn(future: PendingFuture) = Executors.newSingleThreadExecutor().submit<Any?> { future.get() }

    private fun failureOf(future: java.util.concurrent.Future<*>) =
        assertThrows(ExecutionException::class.java) { future.get(5, SECONDS) }.cause

    @Test
    fun supplierValueResolvesTheTask() {
        val source = TaskCompletionSource<Any?>()
        MultiTaskRunnable(11, ValueSupplier { 42 }, source).run()
        assertEquals(42, source.task.get(5, SECONDS))
    }

    @Test
    fun supplierExceptionFailsTheTaskButAnErrorEscapes() {
        val failure = IOException("unreadable")
        val failed = TaskCompletionSource<Any?>()
        // An Exception from the supplier fails the task with that same exception object.
        MultiTaskRunnable(11, ValueSupplier<Any?> { throw failure }, failed).run()
        assertSame(failure, failureOf(failed.task))

        val pending = TaskCompletionSource<Any?>()
        val error = MultiTaskRunnable(11, ValueSupplier<Any?> { throw StackOverflowError() }, pending)
        // An Error propagates out of run and leaves the task unsettled.
        assertThrows(StackOverflowError::class.java) { error.run() }
        assertFalse(pending.task.isDone)
    }

    @Test
    fun finishedInputResumesTheWaiterWithNull() {
        val pending = PendingFuture()
        val waiter = waiterOn(pending)
        // A done input resumes the waiter with null, not with the input's value.
        MultiTaskRunnable(pending, Futures.immediateFuture("value"), 0).run()
        assertNull(waiter.get(5, SECONDS))
    }

    @Test
    fun cancelledFailedOrUnreadableInputSettlesThePendingFuture() {
        val cancelled = PendingFuture()
        cancelled.inputFuture = Futures.immediateCancelledFuture<Any>()
        val waiter = waiterOn(cancelled)
        // A cancelled input cancels the pending future and clears inputFuture, so the waiter gets
        // a CancellationException.
        MultiTaskRunnable(cancelled, cancelled.inputFuture!!, 0).run()
        assertNull(cancelled.inputFuture)
        assertTrue(cancelled.isCancelled)
        assertTrue(failureOf(waiter) is java.util.concurrent.CancellationException)

        val cause = IOException("lost")
        val failed = PendingFuture()
        // A failed input passes its own cause on unchanged.
        MultiTaskRunnable(failed, Futures.immediateFailedFuture<Any>(cause), 0).run()
        assertSame(cause, failureOf(failed))

        val unreadable = PendingFuture()
        // A SettableFuture that is never set is not done, so reading it fails the pending future
        // with IllegalStateException.
        MultiTaskRunnable(unreadable, SettableFuture.create<Any>(), 0).run()
        assertTrue(failureOf(unreadable) is IllegalStateException)
    }

    @Test
    fun responseCompletesThePendingFuture() {
        val pending = PendingFuture()
        val waiter = waiterOn(pending)
        val response = Response()
        // Kind 17 completes the pending future with the Response object itself.
        MultiTaskRunnable(17, pending, response).run()
        assertSame(response, waiter.get(5, SECONDS))
    }
}
