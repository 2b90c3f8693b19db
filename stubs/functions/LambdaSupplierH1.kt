// Stand-in for Firestore's small lambdas run inside a persistence transaction.
package functions

import java.util.concurrent.Callable
import local.GarbageCollector
import local.GcSettings

/** Kind 10: one garbage collection by `second` (the LRU collector) against `first` (the local store). */
class LambdaSupplier(private val kind: Int, private val first: Any?, private val second: Any?) : Callable<Any?> {
    override fun call(): Any? =
        when (kind) {
            10 -> (second as GcSettings).collect(first as GarbageCollector)
            else -> throw IllegalArgumentException("Unknown LambdaSupplier kind $kind")
        }
}
