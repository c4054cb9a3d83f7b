// Stand-in for Play services' TaskCompletionSource (not on Maven Central): settles task, a Guava
// SettableFuture that waiters read or block on.
package com.google.android.gms.tasks

import com.google.common.util.concurrent.SettableFuture

class TaskCompletionSource<T> {
    val task: SettableFuture<T> = SettableFuture.create()

    fun setResult(result: T) {
        task.set(result)
    }

    fun setException(exception: Exception) {
        task.setException(exception)
    }
}
