package local

import auth.User
import client.ComponentHolder
import client.FirestoreSession
import com.google.protobuf.ByteString
import mutation.MutationBatch
import snapshots.ViewSnapshot
import store.ErrorCode
import store.FirestoreException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Keeps each user's queued mutation batches, the stream token and the index configuration. */
class LocalStore(val delegate: AsyncQueue, private var user: User) {
    private val batches = HashMap<User, MutableList<MutationBatch>>()
    private var streamToken: ByteString? = null

    /** The parts started so far, in start order. */
    val started = ArrayList<String>()
    var indexes: List<*> = emptyList<Any>()

    /** Queues a batch for the current user. */
    fun queue(batch: MutationBatch) = batches.getOrPut(user) { ArrayList() }.add(batch)

    /** The current user's queued batches. */
    fun allBatches(): List<MutationBatch> = batches[user].orEmpty()

    /** The current user's highest batch id, -1 when none is queued. */
    fun highestBatchId() = allBatches().maxOfOrNull { it.batchId } ?: -1

    fun changeUser(user: User) {
        this.user = user
    }

    fun start(part: String) = started.add(part)

    fun getStreamToken() = streamToken

    fun setStreamToken(token: ByteString) {
        streamToken = token
    }
}

/** Runs tasks later on one worker thread, one at a time, in enqueue order. */
class AsyncQueue {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "AsyncQueue").apply { isDaemon = true } }

    fun enqueue(name: String, task: Runnable): Future<*> = executor.submit(task)

    fun shutdown() = executor.shutdown()

    val isShutdown get() = executor.isShutdown
}

/** Starts one part of the core's local store: 0 the index manager, 1 the mutation queue. */
class SyncTask(private val core: ComponentHolder, private val part: Int) : Runnable {
    override fun run() {
        core.localStore.start(if (part == 0) "IndexManager" else "MutationQueue")
    }
}

/** Configures the local store with the index list. */
class IndexConfigTask(private val localStore: LocalStore, private val indexes: List<*>, val kind: Int) : Runnable {
    override fun run() {
        localStore.indexes = indexes
    }
}

/** Receives the view snapshots that the sync engine emits. */
fun interface ViewObserver {
    fun onSnapshot(snapshot: ViewSnapshot)
}

object FirestoreClientUtil {
    /** Shuts the client down: stops its remote store, then its worker queue. */
    fun terminate(client: FirestoreSession, queue: AsyncQueue, databaseId: String) {
        if (queue.isShutdown) {
            throw FirestoreException("Firestore $databaseId has already been terminated", ErrorCode.FAILED_PRECONDITION)
        }
        client.syncEngine?.remoteStore?.let {
            it.networkEnabled = false
            it.stop()
        }
        queue.shutdown()
    }
}
