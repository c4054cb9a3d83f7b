/*
 * Wraps one deferred action in a Runnable so it can be posted to an executor or handler and run
 * later. The integer kind picks which of many unrelated actions run performs, and target and
 * payload hold its receiver and argument as untyped objects that the matching branch casts back.
 * Many kinds settle a TaskCompletionSource or a PendingFuture so that whoever waits on it can
 * resume. The Firestore kinds work on a session's sync engine, local store and event manager, and
 * the last branch loads a stored App Check token. A kind paired with objects of the wrong types
 * fails with ClassCastException only when run executes.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.ViewGroup
import appcheck.AppCheckRequest
import appcheck.AppCheckStorage
import args.ChannelArgs
import auth.User
import channels.ChannelResultHolder
import checks.Assertions
import client.ComponentHolder
import client.FirestoreSession
import client.QueryListenerWrapper
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.appcheck.internal.DefaultAppCheckToken
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import engine.ValueSupplier
import enums.TokenTypes
import errors.ErrorLogger
import futures.FutureUtils
import futures.PendingFuture
import handlers.ResultHandler
import intents.IntentReceiver
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import kotlin.jvm.internal.Ref
import local.FirestoreClientUtil
import local.IndexConfigTask
import local.SyncTask
import logging.Logger
import model.SnapshotVersion
import outcomes.FlutterError
import outcomes.Outcome
import pigeon.ArgumentChecks
import pigeon.PlatformException
import pigeon.ReplyCallback
import pigeon.WebViewHandle
import registry.CacheRegistry
import reply.ReplyHandler
import responses.Response
import results.ResultCallback
import results.ResultValue
import snapshots.ViewSnapshot
import store.ErrorCode
import store.EventData
import store.EventRouter
import store.FirestoreException
import store.QueryListener
import strings.MessageBuilder
import text.TypefaceTarget

class MultiTaskRunnable : Runnable {
    /**
     * Selects the branch in run: each value from 0 to 26 has its own branch, and any other value
     * falls through to the App Check token load.
     */
    val kind: Int
    /**
     * Receiver of the action, stored untyped and cast inside run to the type its kind expects.
     */
    val target: Any
    /**
     * Argument of the action, cast inside run the same way as target.
     */
    val payload: Any

    /**
     * Builds the kind-16 task, which relays the state of a finished ListenableFuture into a
     * PendingFuture.
     */
    constructor(target: PendingFuture, payload: ListenableFuture<*>, ignored: Int) {
        this.kind = 16
        this.target = target
        this.payload = payload
    }

    /**
     * The caller must pair kind with objects of exactly the types its branch casts to.
     */
    constructor(kind: Int, target: Any, payload: Any) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    // Each kind runs one deferred callback on its target with its payload.
    override fun run() {
        when (kind) {

            // Kinds 0 to 3 feed the payload to the result sink that the ChannelResultHolder keeps
            // in its result field.
            0 -> (target as ResultCallback<Any?>).onResult(payload as ResultValue)

            1 -> (target as ChannelResultHolder<Any?>).result.onResult(payload as ResultValue)

            // Passes the payload's a field on, not the payload itself.
            2 -> (target as ChannelResultHolder<Any?>).result
                .deliver((payload as Ref.ObjectRef<*>).element)

            3 -> (target as ChannelResultHolder<Any?>).result.deliver(payload as FlutterError)

            // Passes the intent and its latch together to the messaging background executor.
            4 -> FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                .executeDartCallbackInBackgroundIsolate(
                    target as Intent,
                    payload as CountDownLatch
                )

            // Kind 5 runs TypefaceTarget.prepare first, then completes the task with null, and
            // only after that clears the registry.
            5 -> {
                val source = target as TaskCompletionSource<Any?>
                val registry = payload as CacheRegistry
                TypefaceTarget.prepare()
                source.setResult(null)
                registry.clearAll()
            }

            // Kinds 6 to 9 mirror kinds 2, 1, 3 and 3, but fetch the sink through handler() each
            // time the task runs instead of reading a stored field.
            6 -> (target as ResultHandler<Any?>).handler().deliver((payload as Ref.ObjectRef<*>).element)

            7 -> (target as ResultHandler<Any?>).handler().onResult(payload as ResultValue)

            8 -> (target as ResultHandler<Any?>).handler().deliver(payload as Outcome)

            9 -> (target as ResultHandler<Any?>).handler().deliver(payload as FlutterError)

            // Kind 10 forwards the payload intent to the receiver.
            10 -> (target as IntentReceiver).receive(payload as Intent)

            // Kind 11 calls the supplier on whatever thread runs this task. A returned value
            // resolves the task, and a thrown Exception fails it; an Error is not caught and
            // leaves the task pending.
            11 -> {
                val supplier = target as ValueSupplier<Any?>
                val source = payload as TaskCompletionSource<Any?>
                try {
                    source.setResult(supplier.supply())
                } catch (ex: Exception) {
                    source.setException(ex)
                }
            }

            12 -> {
                // Kind 12 terminates the client with its async queue and database id, then resolves
                // with null. Only a FirestoreException becomes a failed task; any other exception
                // escapes run and leaves the task pending.
                val firebaseFirestore = target as FirebaseFirestore
                val taskCompletionSource = payload as TaskCompletionSource<Any?>
                try {
                    FirestoreClientUtil.terminate(
                        firebaseFirestore.client,
                        firebaseFirestore.asyncQueue,
                        firebaseFirestore.databaseId
                    )
                    taskCompletionSource.setResult(null)
                } catch (firestoreException: FirestoreException) {
                    taskCompletionSource.setException(firestoreException)
                }
            }

            // Kind 13 casts the router's sink to an EventSink and passes the event to its success.
            13 -> ((target as EventRouter).holder.sink as EventSink).success(payload as EventData)

            // Kind 14 sends a JavaScript channel message from the native side to Dart, and it
            // sends only while the instance manager still holds this handle; else the reply gets
            // a missing-instance error.
            14 -> {
                val handle = target as WebViewHandle
                val postedMessage = payload as String
                val holder = handle.holder
                val reply = ReplyHandler(3)
                val context = holder.context
                if (!context.instanceManager.containsInstance(handle)) {
                    reply.onReply(PlatformException(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    ))
                } else {
                    val messenger = context.messenger
                    val codec = context.codec()
                    // Opens the pigeon channel for postMessage on the context's messenger and
                    // codec, then sends the handle and the message as one argument list; the reply
                    // reaches the ReplyHandler through ReplyCallback.
                    BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    ).send(
                        ChannelArgs.wrap(handle, postedMessage),
                        ReplyCallback(reply, 2)
                    )
                }
            }

            15 -> {
                // Kind 15 reports the job done with needsReschedule false, so the scheduler does
                // not retry it for these parameters.
                val jobInfoSchedulerService = target as JobInfoSchedulerService
                val jobParameters = payload as JobParameters
                jobInfoSchedulerService.jobFinished(jobParameters, false)
            }

            // Kind 16 copies a finished future's outcome into the PendingFuture. A cancelled input
            // clears inputFuture before calling cancel(false), which does not interrupt. An
            // ExecutionException is unwrapped to its cause, while a RuntimeException or Error is
            // recorded as it is.
            16 -> {
                val pending = target as PendingFuture
                val future = payload as ListenableFuture<*>
                try {
                    if (future.isCancelled) {
                        pending.inputFuture = null
                        pending.cancel(false)
                    } else {
                        try {
                            FutureUtils.getDone(future)
                        } catch (ex: ExecutionException) {
                            pending.setFailure(ex.cause)
                        } catch (ex: RuntimeException) {
                            pending.setFailure(ex)
                        } catch (ex: Error) {
                            pending.setFailure(ex)
                        }
                    }
                } finally {
                    // Sits in finally, so it runs on every path: after a cancel, after a failure
                    // is recorded, and even when setFailure itself throws.
                    pending.complete(null)
                }
            }

            // Kind 17 completes the pending future with the response.
            17 -> (target as PendingFuture).complete(payload as Response)

            // Kind 18 backs awaitPendingWrites: it resolves at once when no batch is pending, and
            // otherwise parks the task in pendingWriteTasks. A disabled network only adds a
            // warning, and the task is still parked.
            18 -> {
                val session = target as FirestoreSession
                val source = payload as TaskCompletionSource<Any?>
                val syncEngine = session.syncEngine
                val pendingWrites = syncEngine.pendingWriteTasks
                if (!syncEngine.remoteStore.networkEnabled) {
                    Logger.log(
                        1,
                        "g0",
                        "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                // Example: with batches 3, 4 and 7 queued, the task goes into the list under 7;
                // with none queued the id is -1 and the task resolves immediately. Waiters on the
                // same id share one list.
                val batchId = syncEngine.delegate.localStore.highestBatchId()
                if (batchId == -1) {
                    source.setResult(null)
                } else {
                    if (!pendingWrites.containsKey(batchId)) {
                        pendingWrites[batchId] = ArrayList()
                    }
                    pendingWrites[batchId]!!.add(source)
                }
            }

            // Kind 19 reacts to a credential change, and the assertion requires the sync engine to
            // exist before this runs.
            19 -> {
                val session = target as FirestoreSession
                val user = payload as User
                Assertions.checkTrue(
                    "SyncEngine not yet initialized",
                    session.syncEngine != null
                )
                Logger.log(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
                val syncEngine = session.syncEngine
                // Equality is checked before current is overwritten. The new user is always
                // stored, but the switch work below runs only when the user differs.
                val sameUser = syncEngine.current == user
                syncEngine.current = user
                if (!sameUser) {
                    val pendingWritesTasks = syncEngine.pendingWriteTasks
                    // Every parked awaitPendingWrites task fails with CANCELLED. The map is
                    // cleared afterwards, so no task stays parked across the user switch.
                    for (entry in pendingWritesTasks.entries) {
                        val tasks = entry.value.iterator()
                        while (tasks.hasNext()) {
                            tasks.next().setException(
                                FirestoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    ErrorCode.CANCELLED
                                )
                            )
                        }
                    }
                    pendingWritesTasks.clear()
                    val core = syncEngine.delegate
                    val asyncQueue = core.delegate
                    // Batches read before changeUser belong to the old user and those read after
                    // it to the new one. Keys from both lists are merged, so if the old user had
                    // writes on a and b and the new user on c, views are recomputed for a, b and
                    // c.
                    val mutationBatches = core.localStore.allBatches()
                    core.changeUser(user)
                    // Both start tasks are only enqueued, so they run later, in queue order, on
                    // the async queue rather than here.
                    asyncQueue.enqueue("Start IndexManager", SyncTask(core, 0))
                    asyncQueue.enqueue("Start MutationQueue", SyncTask(core, 1))
                    val allBatches = core.localStore.allBatches()
                    // The key set starts from SnapshotVersion.NONE, and every insert result is
                    // reassigned to it.
                    var keys = SnapshotVersion.NONE
                    val batchLists = listOf(mutationBatches, allBatches)
                    for (list in batchLists) {
                        val batches = list.iterator()
                        while (batches.hasNext()) {
                            for (mutation in batches.next().mutations) {
                                keys = keys.insert(mutation.key)
                            }
                        }
                    }
                    // Emits the view changes computed for the merged keys, with null as the second
                    // argument.
                    syncEngine.emit(core.queryEngine.queryKeys(keys), null)
                }
                val remoteStore = syncEngine.remoteStore
                // Streams restart only while the network is on. The order is: mark the network
                // disabled, stop, set online state 1, close both streams, and call start last.
                if (remoteStore.networkEnabled) {
                    Logger.log(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.networkEnabled = false
                    remoteStore.stop()
                    remoteStore.onlineState.set(1)
                    remoteStore.watchStream.close()
                    remoteStore.writeStream.close()
                    remoteStore.start()
                }
            }

            // Kind 20 does not configure indexes on the calling thread; it enqueues that work on
            // the local store's async queue.
            20 -> {
                val session = target as FirestoreSession
                val indexes = payload as ArrayList<*>
                val localStore = session.localStore
                localStore.delegate.enqueue(
                    "Configure indexes",
                    IndexConfigTask(localStore, indexes, 1)
                )
            }

            // Kind 21 unregisters the listener, and removing one that is absent changes nothing.
            21 -> {
                val session = target as FirestoreSession
                val listener = payload as QueryListener
                session.eventManager.listeners.remove(listener)
            }

            // Kind 22 registers the wrapper and then calls onEvent(null, null) once right away.
            // Because the listeners form a set, adding a wrapper twice keeps one entry, yet
            // onEvent still fires each time.
            22 -> {
                val session = target as FirestoreSession
                val wrapper = payload as QueryListenerWrapper
                session.eventManager.listeners.add(wrapper)
                wrapper.onEvent(null, null)
            }

            // Kinds 23 to 25 each hand the payload to a single call on the target.
            23 -> (target as TypefaceTarget).onTypeface(payload as Typeface)

            24 -> (target as ComponentHolder).current.onSnapshot(payload as ViewSnapshot)

            // Stores the payload as the local store's stream token.
            25 -> (target as ComponentHolder).localStore.setStreamToken(payload as ByteString)

            // Kind 26 ends a view transition on the group with a null child.
            26 -> {
                val group = target as ViewGroup
                group.endViewTransition(null)
            }

            else -> {
                // The default branch loads a stored App Check token. A type of
                // "DEFAULT_APP_CHECK_TOKEN" gives code 1, "UNKNOWN_APP_CHECK_TOKEN" keeps 2, and
                // any other text goes to ErrorLogger.fail with code 0. TokenTypes.ordinal then
                // picks how DefaultAppCheckToken parses the token.
                val request = target as AppCheckRequest
                val source = payload as TaskCompletionSource<Any?>
                val storage = request.storage
                val tag = AppCheckStorage.logger.tag
                val preferences = storage.preferences
                val tokenType = preferences.get()
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val rawToken = preferences.get()
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var token: DefaultAppCheckToken? = null
                // Both the type and the raw token must be stored; if either is missing, token
                // stays null.
                if (tokenType != null && rawToken != null) {
                    try {
                        var typeCode = 2
                        if (tokenType != null) {
                            if (tokenType == "DEFAULT_APP_CHECK_TOKEN") {
                                typeCode = 1
                            } else if (tokenType != "UNKNOWN_APP_CHECK_TOKEN") {
                                ErrorLogger.fail(
                                    "No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType."
                                        .plus(tokenType)
                                )
                                typeCode = 0
                            }
                        } else {
                            ArgumentChecks.rejectNull("Name is null")
                            typeCode = 0
                        }
                        when (TokenTypes.ordinal(typeCode)) {
                            0 -> token = DefaultAppCheckToken.deserializeTokenFromJsonString(rawToken)
                            1 -> token = DefaultAppCheckToken.constructFromRawToken(rawToken)
                            else -> Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        }
                    } catch (ex: IllegalArgumentException) {
                        Log.e(
                            tag,
                            MessageBuilder.builderOf(
                                "Failed to parse TokenType of stored token  with type [",
                                tokenType,
                                "] with exception: "
                            ).append(ex.message).toString(),
                            null
                        )
                        preferences.get().edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                    }
                }
                // A failed or empty load never overwrites an earlier cachedToken.
                if (token != null) {
                    request.cachedToken = token
                }
                // The task always resolves with null, even when nothing was loaded, so callers
                // must read cachedToken rather than the task's result.
                source.setResult(null)
            }
        }
    }
}
