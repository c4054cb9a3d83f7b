/*
 * Drives MultiTaskRunnable's Firestore kinds against one FirestoreSession built for alice, whose
 * listener collects every view snapshot into snapshots. Kind 18 awaits pending writes, 19 changes
 * the user, 20 configures indexes, 21 and 22 remove and add listeners, 24 and 25 feed the core a
 * snapshot or a stream token, and 12 terminates through FirebaseFirestore. Work queued on the
 * session's AsyncQueue is checked by holding its single worker with a latch and then draining it.
 * This lets the assertions see the state both before and after the queued step.
 */
package app.dispatch

import auth.User
import client.FirestoreSession
import client.QueryListenerWrapper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import mutation.Mutation
import mutation.MutationBatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import snapshots.ViewSnapshot
import store.ErrorCode
import store.FirestoreException
import store.QueryListener

@RunWith(RobolectricTestRunner::class)
class FirestoreJobsTest {
    private val alice = User("alice")
    private val bob = User("bob")
    private val session = FirestoreSession(alice)
    private val engine = session.syncEngine
    private val store = session.localStore
    private val snapshots = ArrayList<Any?>()

    init {
        // Added straight to the EventManager, so every emitted snapshot lands in snapshots.
        session.eventManager.listeners.add(QueryListener { value, _ -> snapshots.add(value) })
    }

    private fun run(kind: Int, payload: Any) = MultiTaskRunnable(kind, session, payload).run()

    private fun queue(batchId: Int, vararg keys: String) = store.queue(MutationBatch(batchId, keys.map { Mutation(it) }))

    /**
     * A fresh source per call; kind 18 either resolves it or parks it in pendingWriteTasks.
     */
    private fun awaitWrites() = TaskCompletionSource<Any?>().also { run(18, it) }

    /** Holds the async queue until the returned latch is released. */
    private fun holdQueue() = CountDownLatch(1).also { gate -> store.delegate.enqueue("hold") { gate.await() } }

    /**
     * Enqueued behind everything already queued, and get waits for it, so every earlier task has
     * run when this returns.
     */
    private fun drainQueue() = store.delegate.enqueue("drain") {}.get()

    /**
     * Unwraps the ExecutionException that a failed task's get throws and expects a
     * FirestoreException as its cause.
     */
    private fun failureOf(source: TaskCompletionSource<Any?>) =
        assertThrows(ExecutionException::class.java) { source.task.get(5, SECONDS) }.cause as FirestoreException

    @Test
    fun awaitPendingWritesResolvesAtOnceOrParksUnderTheHighestBatch() {
        // No batch is queued yet, so the await resolves at once with null.
        assertNull(awaitWrites().task.get(5, SECONDS))
        queue(3, "a")
        queue(7, "b")
        queue(4, "c")
        // Both waiters park under 7, the highest id, not under 4, the last one queued.
        val first = awaitWrites()
        val second = awaitWrites()
        assertEquals(listOf(first, second), engine.pendingWriteTasks[7])
        assertFalse(first.task.isDone)
    }

    @Test
    fun awaitPendingWritesWarnsWhenTheNetworkIsDisabled() {
        // With the network off, the await still parks, but it logs one warning under tag g0.
        engine.remoteStore.networkEnabled = false
        queue(1, "a")
        val parked = awaitWrites()
        assertEquals(listOf(parked), engine.pendingWriteTasks[1])
        assertTrue(ShadowLog.getLogsForTag("g0").single().msg.startsWith("The network is disabled."))
    }

    @Test
    fun userChangeCancelsParkedWritesSwitchesBatchesAndRestartsStreams() {
        queue(1, "a", "b")
        val parked = awaitWrites()
        // Bob gets batch 2 while alice keeps batch 1; switching back leaves the store on alice
        // when kind 19 runs.
        store.changeUser(bob)
        queue(2, "c")
        store.changeUser(alice)
        // Holding the worker shows that the part starts are queued, not run inline.
        val gate = holdQueue()
        // Switching to bob cancels the parked write and empties pendingWriteTasks. It also leaves
        // the store reading bob's batches and emits one snapshot over the keys of both users'
        // batches: a, b and c.
        run(19, bob)
        assertEquals(bob, engine.current)
        assertEquals(ErrorCode.CANCELLED, failureOf(parked).code)
        assertTrue(engine.pendingWriteTasks.isEmpty())
        assertEquals(listOf(2), store.allBatches().map { it.batchId })
        assertEquals(listOf("a", "b", "c"), (snapshots.single() as ViewSnapshot).changes.keys.toList())
        // Nothing has started yet, because both starts wait behind the held gate.
        assertTrue(store.started.isEmpty())
        gate.countDown()
        drainQueue()
        // After draining, the index manager has started before the mutation queue, in enqueue
        // order.
        assertEquals(listOf("IndexManager", "MutationQueue"), store.started)
        with(engine.remoteStore) {
            assertTrue(networkEnabled && watchStream.open && writeStream.open)
            // The user change re-enables the network, reopens both streams and leaves onlineState
            // at 1.
            assertEquals(1, onlineState.get())
        }
    }

    @Test
    fun sameUserOrDisabledNetworkSkipsThatWork() {
        queue(1, "a")
        val parked = awaitWrites()
        // A User equal by uid counts as the same user: the write stays parked, with no snapshot
        // and no part start, yet onlineState becomes 1.
        run(19, User("alice"))
        drainQueue()
        assertFalse(parked.task.isDone)
        assertTrue(snapshots.isEmpty() && store.started.isEmpty())
        assertEquals(1, engine.remoteStore.onlineState.get())

        engine.remoteStore.networkEnabled = false
        // With the network off, a real user change leaves onlineState and the disabled switch as
        // they were.
        run(19, bob)
        assertEquals(1, engine.remoteStore.onlineState.get())
        assertFalse(engine.remoteStore.networkEnabled)
    }

    @Test
    fun userChangeNeedsASyncEngine() {
        // syncEngine is a Java field, so it can be nulled here; kind 19 then fails its check with
        // IllegalStateException.
        session.syncEngine = null
        assertThrows(IllegalStateException::class.java) { run(19, bob) }
    }

    @Test
    fun indexConfigurationRunsLaterOnTheQueue() {
        val gate = holdQueue()
        // Kind 20 queues the index list instead of setting it, so indexes stay empty while the
        // worker is held.
        run(20, arrayListOf("index"))
        assertTrue(store.indexes.isEmpty())
        gate.countDown()
        drainQueue()
        assertEquals(listOf("index"), store.indexes)
    }

    @Test
    fun listenerIsAddedOnceWithAnEventPerRunAndRemoved() {
        var events = 0
        val wrapper = QueryListenerWrapper { value, error -> if (value == null && error == null) events++ }
        // Each run with the same wrapper raises an event with null value and null error, but the
        // set keeps the wrapper once.
        run(22, wrapper)
        run(22, wrapper)
        assertEquals(2, events)
        // Two: the listener added in init plus the one wrapper.
        assertEquals(2, session.eventManager.listeners.size)
        // Removing a listener that was never added leaves the set unchanged.
        run(21, QueryListener { _, _ -> })
        assertEquals(2, session.eventManager.listeners.size)
        run(21, wrapper)
        assertFalse(wrapper in session.eventManager.listeners)
    }

    @Test
    fun observerReceivesTheSnapshotAndTheStoreKeepsTheStreamToken() {
        val core = engine.delegate
        val snapshot = ViewSnapshot(emptyMap())
        // Kind 24 hands the snapshot to the core's observer, the EventManager, so the init
        // listener gets the very same object.
        MultiTaskRunnable(24, core, snapshot).run()
        assertSame(snapshot, snapshots.single())
        val token = ByteString.copyFromUtf8("token")
        // Kind 25 keeps the token in the local store.
        MultiTaskRunnable(25, core, token).run()
        assertSame(token, store.getStreamToken())
    }

    @Test
    fun terminateStopsTheClientAndFailsWhenItCannotProceed() {
        val firestore = FirebaseFirestore(session, store.delegate, "(default)")
        val first = TaskCompletionSource<Any?>()
        // The first terminate resolves with null, turns the network off and closes the streams. It
        // also shuts the queue down, so the second run hits the terminated check and fails with
        // FAILED_PRECONDITION.
        MultiTaskRunnable(12, firestore, first).run()
        assertNull(first.task.get(5, SECONDS))
        assertFalse(engine.remoteStore.networkEnabled || engine.remoteStore.watchStream.open)
        val second = TaskCompletionSource<Any?>()
        MultiTaskRunnable(12, firestore, second).run()
        assertEquals(ErrorCode.FAILED_PRECONDITION, failureOf(second).code)
    }
}
