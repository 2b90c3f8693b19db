// Stand-in for Firestore's transaction runner / mutation queue (one merged class) and its transaction.
package core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Role 1: a transaction runner ([source] = remote store, [queue] = async queue, [function] = the
 * user's update function, [result] = the runner's outcome). Role 2: a user's mutation queue,
 * whose pending batches [allBatches] returns (localstore.MutationQueue fills that role).
 */
open class CompositeTask(
    @JvmField var source: Any? = null,
    @JvmField var queue: Any? = null,
    @JvmField var function: Any? = null
) {
    @JvmField val result = TaskCompletionSource<Any?>()

    /** The pending mutation batches; a runner holds none. */
    open fun allBatches(): List<Batch> = emptyList()

    /** A pending batch and the document keys it touches. */
    abstract class Batch {
        abstract fun keys(): Set<Any?>
    }
}

/** A transaction on [datastore]: records what it read and buffers writes until [commit]. */
class Transaction(@JvmField val datastore: Any?) {
    @JvmField val reads = ArrayList<Any?>()
    @JvmField val writes = ArrayList<Any?>()
    @JvmField var committed = false

    fun commit(): Task<Void?> {
        check(!committed) { "A transaction object cannot be used after its update callback has been invoked." }
        committed = true
        return Tasks.forResult(null)
    }
}
