// Stand-in for Firestore's TransactionRunner completion listeners (commit, retry with backoff, or fail).
package listeners

import app.dispatch.TaggedRunnable
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import core.CompositeTask
import core.Transaction
import firestore.ErrorCode
import firestore.FirestoreError
import java.util.WeakHashMap
import scheduling.TimerKind
import scheduling.WorkQueue

/**
 * Kind 7: the user's update function finished (first = runner, second = transaction); commit on
 * success. Kind 8: the commit finished (first = runner, second = the user's task). Either one fails
 * the runner or retries it when the attempt failed.
 */
class TaggedListener(private val kind: Int, private val first: Any?, private val second: Any?) :
    OnCompleteListener<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        val runner = first as CompositeTask
        if (!task.isSuccessful) {
            handleError(runner, task)
            return
        }
        when (kind) {
            7 -> {
                val commit = (second as Transaction).commit() as Task<Any?>
                commit.addOnCompleteListener((runner.queue as WorkQueue).executor, TaggedListener(8, runner, task))
            }
            else -> {
                synchronized(attemptsUsed) { attemptsUsed.remove(runner) }
                runner.result.trySetResult((second as Task<*>).result)
            }
        }
    }

    private fun handleError(runner: CompositeTask, task: Task<*>) {
        val error = task.exception ?: FirestoreError("Transaction was cancelled.", ErrorCode.CANCELLED)
        val used = synchronized(attemptsUsed) {
            (attemptsUsed[runner] ?: 1).also { attemptsUsed[runner] = it + 1 }
        }
        if (used < MAX_ATTEMPTS && isRetryable(error)) {
            var delay = INITIAL_BACKOFF_MS.toDouble()
            repeat(used - 1) { delay *= BACKOFF_FACTOR }
            (runner.queue as WorkQueue).enqueueAfterDelay(
                TimerKind.RETRY_TRANSACTION,
                delay.toLong(),
                TaggedRunnable(runner, 17),
            )
        } else {
            synchronized(attemptsUsed) { attemptsUsed.remove(runner) }
            runner.result.trySetException(error)
        }
    }

    private fun isRetryable(e: Exception): Boolean {
        if (e !is FirestoreError) return false
        return when (e.code) {
            ErrorCode.ABORTED, ErrorCode.ALREADY_EXISTS, ErrorCode.FAILED_PRECONDITION,
            ErrorCode.CANCELLED, ErrorCode.UNKNOWN, ErrorCode.DEADLINE_EXCEEDED,
            ErrorCode.RESOURCE_EXHAUSTED, ErrorCode.INTERNAL, ErrorCode.UNAVAILABLE,
            ErrorCode.UNAUTHENTICATED -> true
            else -> false
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 5
        const val INITIAL_BACKOFF_MS = 1000L
        const val BACKOFF_FACTOR = 1.5

        /** Attempts each runner has used so far. */
        val attemptsUsed = WeakHashMap<CompositeTask, Int>()
    }
}
