// Stand-in for Firestore's TransactionRunner completion listeners (commit, or fail).
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import core.CompositeTask
import core.Transaction
import scheduling.WorkQueue

/** Kind 7: the user's update function finished (first = runner, second = transaction); commit on success. */
class TaggedListener(private val kind: Int, private val first: Any?, private val second: Any?) :
    OnCompleteListener<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        val runner = first as CompositeTask
        // Fails at once; Firestore's transaction runner retries retryable errors while attempts
        // remain.
        if (!task.isSuccessful) return fail(runner, task)
        val commit = (second as Transaction).commit() as Task<Any?>
        commit.addOnCompleteListener((runner.queue as WorkQueue).executor) { done ->
            if (done.isSuccessful) runner.result.trySetResult(task.result) else fail(runner, done)
        }
    }

    private fun fail(runner: CompositeTask, task: Task<*>) {
        runner.result.trySetException(task.exception!!)
    }
}
