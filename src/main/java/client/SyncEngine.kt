package client

import auth.User
import bridge.RemoteStore
import com.google.android.gms.tasks.TaskCompletionSource
import engine.QueryEngine
import local.AsyncQueue
import local.LocalStore
import local.ViewObserver
import mutation.Mutation
import snapshots.ViewSnapshot
import store.QueryListener

/** Syncs the client's writes: keeps the tasks waiting on pending batches and the current user. */
class SyncEngine(val delegate: ComponentHolder, val remoteStore: RemoteStore, var current: User) {
    /** Tasks waiting for a batch id to be written, by that id. */
    val pendingWriteTasks = HashMap<Int, MutableList<TaskCompletionSource<*>>>()

    /** Hands the changes on as a ViewSnapshot to the core's view observer. */
    fun emit(changes: Map<String, Mutation?>, remoteEvent: Any?) {
        delegate.current.onSnapshot(ViewSnapshot(changes))
    }
}

/** The client's core components: local store, worker queue, query engine and view observer. */
class ComponentHolder(val localStore: LocalStore, val delegate: AsyncQueue, val current: ViewObserver) {
    val queryEngine = QueryEngine(localStore)

    fun changeUser(user: User) = localStore.changeUser(user)
}

/** Holds the query listeners and passes each view snapshot on to them. */
class EventManager : ViewObserver {
    val listeners = HashSet<QueryListener>()

    override fun onSnapshot(snapshot: ViewSnapshot) = listeners.forEach { it.onEvent(snapshot, null) }
}

/** Wraps a user's listener so that the client can register and remove it. */
class QueryListenerWrapper(private val listener: QueryListener) : QueryListener by listener
