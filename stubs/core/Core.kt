// Stand-in for Firestore's transaction runner / mutation queue (one merged class) and its transaction.
package core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

// Two roles: a transaction runner (source = remote store, queue, function = update function, result),
// and a mutation queue whose pending batches allBatches returns (localstore.MutationQueue).
open class CompositeTask(
    @JvmField var source: Any? = null,
    @JvmField var queue: Any? = null,
    @JvmField var function: Any? = null
) {
    @JvmField val result = TaskCompletionSource<Any?>()

    open fun allBatches(): List<Batch> = emptyList()

    abstract class Batch {
        abstract fun keys(): Set<Any?>
    }
}

class Transaction(@JvmField val datastore: Any?) {
    @JvmField var committed = false

    /**
     * Sends no writes here, unlike Firestore's Transaction.commit.
     */
    fun commit(): Task<Void?> {
        check(!committed) { "A transaction object cannot be used after its update callback has been invoked." }
        committed = true
        return Tasks.forResult(null)
    }
}
