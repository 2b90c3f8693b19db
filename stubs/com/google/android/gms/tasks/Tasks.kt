// Stand-in for the Google Play services Tasks API (Task, TaskCompletionSource, Tasks, listeners, continuations).
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface Continuation<TResult, TContinuationResult> {
    @Throws(Exception::class)
    fun then(task: Task<TResult>): TContinuationResult
}

fun interface SuccessContinuation<in TResult, TContinuationResult> {
    @Throws(Exception::class)
    fun then(result: TResult): Task<TContinuationResult>
}

class RuntimeExecutionException(cause: Throwable?) : RuntimeException(cause)

abstract class Task<TResult> {
    private val lock = Object()
    private var complete = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val pending = ArrayList<Runnable>()

    val isComplete: Boolean
        get() = synchronized(lock) { complete }

    val isSuccessful: Boolean
        get() = synchronized(lock) { complete && failure == null }

    val exception: Exception?
        get() = synchronized(lock) { failure }

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(lock) {
            check(complete) { "Task is not yet complete" }
            failure?.let { throw RuntimeExecutionException(it) }
            value as TResult
        }

    internal fun complete(result: TResult?, error: Exception?): Boolean {
        val toRun: List<Runnable>
        synchronized(lock) {
            if (complete) return false
            complete = true
            value = result
            failure = error
            toRun = ArrayList(pending)
            pending.clear()
            lock.notifyAll()
        }
        toRun.forEach { it.run() }
        return true
    }

    internal fun waitForCompletion() {
        synchronized(lock) {
            while (!complete) lock.wait()
        }
    }

    private fun whenComplete(executor: Executor, action: () -> Unit) {
        val runnable = Runnable { executor.execute { action() } }
        synchronized(lock) {
            if (!complete) {
                pending.add(runnable)
                return
            }
        }
        runnable.run()
    }

    /**
     * Without an executor the listener runs on the thread that completes the task, or at once if
     * the task is done, unlike Play services, which posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        addOnCompleteListener(DirectExecutor, listener)

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        whenComplete(executor) { listener.onComplete(this) }
        return this
    }

    /**
     * This listener also runs directly, where Play services uses the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        whenComplete(DirectExecutor) { if (isSuccessful) listener.onSuccess(result) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        addOnFailureListener(DirectExecutor, listener)

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> {
        whenComplete(executor) { exception?.let { listener.onFailure(it) } }
        return this
    }

    fun <TContinuationResult> continueWith(
        executor: Executor,
        continuation: Continuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> {
        val next = TaskCompletionSource<TContinuationResult>()
        whenComplete(executor) {
            try {
                next.trySetResult(continuation.then(this))
            } catch (e: Exception) {
                next.trySetException(e)
            }
        }
        return next.task
    }

    /**
     * This also runs directly, not on the main thread as in Play services.
     */
    fun <TContinuationResult> continueWithTask(
        continuation: Continuation<TResult, Task<TContinuationResult>>,
    ): Task<TContinuationResult> = continueWithTask(DirectExecutor, continuation)

    fun <TContinuationResult> continueWithTask(
        executor: Executor,
        continuation: Continuation<TResult, Task<TContinuationResult>>,
    ): Task<TContinuationResult> {
        val next = TaskCompletionSource<TContinuationResult>()
        whenComplete(executor) {
            try {
                next.follow(continuation.then(this))
            } catch (e: Exception) {
                next.trySetException(e)
            }
        }
        return next.task
    }

    // For continuations typed loosely: `then` must return a Task at run time.
    @Suppress("UNCHECKED_CAST")
    @JvmName("continueWithTaskUntyped")
    fun continueWithTask(executor: Executor, continuation: Continuation<in TResult, *>): Task<Any?> =
        continueWithTask(executor, Continuation<TResult, Task<Any?>> { task ->
            (continuation as Continuation<TResult, Any?>).then(task) as Task<Any?>
        })

    fun <TContinuationResult> onSuccessTask(
        executor: Executor,
        continuation: SuccessContinuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> {
        val next = TaskCompletionSource<TContinuationResult>()
        whenComplete(executor) {
            if (!isSuccessful) {
                next.trySetException(exception!!)
            } else try {
                next.follow(continuation.then(result))
            } catch (e: Exception) {
                next.trySetException(e)
            }
        }
        return next.task
    }

    private object DirectExecutor : Executor {
        override fun execute(command: Runnable) = command.run()
    }
}

private class SourcedTask<TResult> : Task<TResult>()

class TaskCompletionSource<TResult>() {
    val task: Task<TResult> = SourcedTask()

    /**
     * A second completion throws a plain IllegalStateException here, unlike Play services, which
     * throws DuplicateTaskCompletionException, a subclass of it.
     */
    fun setResult(result: TResult) {
        check(task.complete(result, null)) { "Task is already complete" }
    }

    fun setException(e: Exception) {
        check(task.complete(null, e)) { "Task is already complete" }
    }

    fun trySetResult(result: TResult): Boolean = task.complete(result, null)

    fun trySetException(e: Exception): Boolean = task.complete(null, e)

    internal fun follow(other: Task<TResult>) {
        other.addOnCompleteListener { done ->
            if (done.isSuccessful) trySetResult(done.result) else trySetException(done.exception!!)
        }
    }
}

object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> =
        TaskCompletionSource<TResult>().also { it.setResult(result) }.task

    @JvmStatic
    fun <TResult> forException(e: Exception): Task<TResult> =
        TaskCompletionSource<TResult>().also { it.setException(e) }.task

    @JvmStatic
    fun <TResult> call(executor: Executor, callable: Callable<TResult>): Task<TResult> {
        val source = TaskCompletionSource<TResult>()
        executor.execute {
            try {
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /**
     * This stub has no main-thread check and no cancelled state, unlike Play services'
     * Tasks.await, which throws IllegalStateException when called on the main application thread.
     */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <TResult> await(task: Task<TResult>): TResult {
        task.waitForCompletion()
        if (!task.isSuccessful) throw ExecutionException(task.exception)
        return task.result
    }
}
