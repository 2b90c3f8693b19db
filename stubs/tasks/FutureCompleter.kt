// Stand-in for the completer that settles a ResultFuture (a Callable's outcome, or its failure).
package tasks

import futures.BaseFuture

class FutureCompleter(@JvmField val future: BaseFuture?) {
    fun fail(e: Throwable): Boolean {
        val target = future ?: return false
        if (!BaseFuture.ATOMIC.casValue(target, null, BaseFuture.Failure(e))) return false
        BaseFuture.complete(target)
        return true
    }
}
