// Stand-in for the Google Play services Tasks API (Task, TaskCompletionSource, Tasks, listeners, continuations).
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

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

/** Thrown by [Task.result] when the task failed. */
class RuntimeExecutionException(cause: Throwable?) : RuntimeException(cause)

/** A one-shot asynchronous result; completed through [TaskCompletionSource]. */
abstract class Task<TResult> {
    private val lock = Object()
    private var complete = false
    private var canceled = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val pending = ArrayList<Runnable>()

    val isComplete: Boolean
        get() = synchronized(lock) { complete }

    val isCanceled: Boolean
        get() = synchronized(lock) { canceled }

    val isSuccessful: Boolean
        get() = synchronized(lock) { complete && !canceled && failure == null }

    val exception: Exception?
        get() = synchronized(lock) { failure }

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(lock) {
            check(complete) { "Task is not yet complete" }
            if (canceled) throw CancellationException("Task is already canceled.")
            failure?.let { throw RuntimeExecutionException(it) }
            value as TResult
        }

    internal fun complete(result: TResult?, error: Exception?, cancel: Boolean): Boolean {
        val toRun: List<Runnable>
        synchronized(lock) {
            if (complete) return false
            complete = true
            value = result
            failure = error
            canceled = cancel
            toRun = ArrayList(pending)
            pending.clear()
            lock.notifyAll()
        }
        toRun.forEach { it.run() }
        return true
    }

    /** Blocks until complete; returns false if the timeout (nanoseconds, negative = none) ran out. */
    internal fun waitForCompletion(timeoutNanos: Long): Boolean {
        synchronized(lock) {
            val deadline = System.nanoTime() + timeoutNanos
            while (!complete) {
                if (timeoutNanos < 0) {
                    lock.wait()
                } else {
                    val left = deadline - System.nanoTime()
                    if (left <= 0) return false
                    TimeUnit.NANOSECONDS.timedWait(lock, left)
                }
            }
            return true
        }
    }

    /** Runs [action] on [executor] once the task is complete (at once if it already is). */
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

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        addOnCompleteListener(DirectExecutor, listener)

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        whenComplete(executor) { listener.onComplete(this) }
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        addOnSuccessListener(DirectExecutor, listener)

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TResult>): Task<TResult> {
        whenComplete(executor) { if (isSuccessful) listener.onSuccess(result) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> =
        addOnFailureListener(DirectExecutor, listener)

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> {
        whenComplete(executor) { exception?.let { listener.onFailure(it) } }
        return this
    }

    fun <TContinuationResult> continueWith(
        continuation: Continuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> = continueWith(DirectExecutor, continuation)

    fun <TContinuationResult> continueWith(
        executor: Executor,
        continuation: Continuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> {
        val next = TaskCompletionSource<TContinuationResult>()
        whenComplete(executor) {
            try {
                next.trySetResult(continuation.then(this))
            } catch (e: Exception) {
                next.failWith(e)
            }
        }
        return next.task
    }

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
                next.failWith(e)
            }
        }
        return next.task
    }

    /** For continuations typed loosely: `then` must return a Task at run time. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("continueWithTaskUntyped")
    fun continueWithTask(executor: Executor, continuation: Continuation<in TResult, *>): Task<Any?> =
        continueWithTask(executor, Continuation<TResult, Task<Any?>> { task ->
            (continuation as Continuation<TResult, Any?>).then(task) as Task<Any?>
        })

    fun <TContinuationResult> onSuccessTask(
        continuation: SuccessContinuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> = onSuccessTask(DirectExecutor, continuation)

    fun <TContinuationResult> onSuccessTask(
        executor: Executor,
        continuation: SuccessContinuation<TResult, TContinuationResult>,
    ): Task<TContinuationResult> {
        val next = TaskCompletionSource<TContinuationResult>()
        whenComplete(executor) {
            when {
                isCanceled -> next.trySetCanceled()
                !isSuccessful -> next.trySetException(exception!!)
                else -> try {
                    next.follow(continuation.then(result))
                } catch (e: Exception) {
                    next.failWith(e)
                }
            }
        }
        return next.task
    }

    private object DirectExecutor : Executor {
        override fun execute(command: Runnable) = command.run()
    }
}

private class SourcedTask<TResult> : Task<TResult>()

/** The writable side of a [Task]. */
class TaskCompletionSource<TResult>() {
    val task: Task<TResult> = SourcedTask()

    fun setResult(result: TResult) {
        check(task.complete(result, null, false)) { "Task is already complete" }
    }

    fun setException(e: Exception) {
        check(task.complete(null, e, false)) { "Task is already complete" }
    }

    fun trySetResult(result: TResult): Boolean = task.complete(result, null, false)

    fun trySetException(e: Exception): Boolean = task.complete(null, e, false)

    fun trySetCanceled(): Boolean = task.complete(null, null, true)

    internal fun failWith(e: Exception) {
        if (e is CancellationException) trySetCanceled() else trySetException(e)
    }

    /** Completes this source the same way [other] completes. */
    internal fun follow(other: Task<TResult>) {
        other.addOnCompleteListener { done ->
            when {
                done.isCanceled -> trySetCanceled()
                done.isSuccessful -> trySetResult(done.result)
                else -> trySetException(done.exception!!)
            }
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
                source.failWith(e)
            }
        }
        return source.task
    }

    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <TResult> await(task: Task<TResult>): TResult {
        task.waitForCompletion(-1)
        return outcome(task)
    }

    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class, TimeoutException::class)
    fun <TResult> await(task: Task<TResult>, timeout: Long, unit: TimeUnit): TResult {
        if (!task.waitForCompletion(unit.toNanos(timeout).coerceAtLeast(0))) {
            throw TimeoutException("Timed out waiting for Task")
        }
        return outcome(task)
    }

    private fun <TResult> outcome(task: Task<TResult>): TResult {
        if (task.isCanceled) throw CancellationException("Task is already canceled")
        if (!task.isSuccessful) throw ExecutionException(task.exception)
        return task.result
    }
}
