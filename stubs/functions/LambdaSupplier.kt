// Stand-in for Firestore's small lambdas run inside a persistence transaction.
package functions

import java.util.concurrent.Callable
import local.GarbageCollector
import local.GcSettings

/** Kind 10 (the only one): one garbage collection by `second` (the settings) on `first` (the collector). */
class LambdaSupplier(private val kind: Int, private val first: Any?, private val second: Any?) : Callable<Any?> {
    override fun call(): Any? = (second as GcSettings).collect(first as GarbageCollector)
}
