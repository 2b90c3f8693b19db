// Stand-in for Firestore's pending writes: a mutation and a batch of mutations.
package mutation

import core.CompositeTask
import model.DocumentKey

open class Mutation(@JvmField val key: DocumentKey)

class MutationBatch(@JvmField val batchId: Int, @JvmField val mutations: List<Mutation>) : CompositeTask.Batch() {
    override fun keys(): Set<Any?> = mutations.mapTo(LinkedHashSet<Any?>()) { it.key }
}
