/*
 * Runs three MultiTaskRunnable jobs on a single-thread executor and prints how each settled. Kind
 * 11 resolves a task with a supplier's value. Kind 18 against a FirestoreSession resolves at once
 * while no batch is queued, but once batch 3 is queued it leaves the task pending under that id.
 */
package app.dispatch

import auth.User
import client.FirestoreSession
import com.google.android.gms.tasks.TaskCompletionSource
import engine.ValueSupplier
import java.util.concurrent.Executors
import mutation.Mutation
import mutation.MutationBatch

/** Builds a few tasks, posts them to an executor and prints what each settled. */
fun main() {
    val executor = Executors.newSingleThreadExecutor()

    val supplied = TaskCompletionSource<Any?>()
    executor.submit(MultiTaskRunnable(11, ValueSupplier { "42" }, supplied))
    // get blocks until the worker has run the job and resolved the source.
    println("kind 11: resolved with ${supplied.task.get()}")

    val session = FirestoreSession(User("alice"))
    val idle = TaskCompletionSource<Any?>()
    // Waiting on the submitted Future ensures the job has finished before isDone is read.
    executor.submit(MultiTaskRunnable(18, session, idle)).get()
    println("kind 18, no batch queued: done=${idle.task.isDone}, resolved with ${idle.task.get()}")

    session.localStore.queue(MutationBatch(3, listOf(Mutation("rooms/a"))))
    val parked = TaskCompletionSource<Any?>()
    executor.submit(MultiTaskRunnable(18, session, parked)).get()
    println("kind 18, batch 3 queued: done=${parked.task.isDone}, parked under ${session.syncEngine.pendingWriteTasks.keys}")

    executor.shutdown()
}
