// Stand-in for Guava-style futures (AbstractFuture with an atomic helper, failures and catching fallbacks).
package futures

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

open class FutureFailure(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

interface FailureHandler : Runnable {
    fun handle(thrown: FutureFailure): Any?
}

abstract class AtomicHelper {
    abstract fun casValue(future: BaseFuture, expect: Any?, update: Any?): Boolean
}

/** A future whose [value] is set once: a result, [NULL] for a null result, a failure or a cancellation. */
abstract class BaseFuture : Future<Any?> {
    @Volatile @JvmField var value: Any? = null

    class Failure(@JvmField val exception: Throwable)

    class Cancelled(@JvmField val interrupt: Boolean)

    override fun isDone(): Boolean = value != null

    override fun isCancelled(): Boolean = value is Cancelled

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // cancel(true) only records the flag here; Guava's AbstractFuture also calls
        // interruptTask.
        if (!ATOMIC.casValue(this, null, Cancelled(mayInterruptIfRunning))) return false
        complete(this)
        return true
    }

    override fun get(): Any? {
        synchronized(this) {
            while (value == null) (this as Object).wait()
        }
        return outcome()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(this) {
            while (value == null) {
                val left = deadline - System.nanoTime()
                if (left <= 0) throw TimeoutException("Timed out waiting for $this")
                TimeUnit.NANOSECONDS.timedWait(this, left)
            }
        }
        return outcome()
    }

    private fun outcome(): Any? =
        when (val v = value) {
            NULL -> null
            is Failure -> throw ExecutionException(v.exception)
            is Cancelled -> throw CancellationException("Task was cancelled.")
            else -> v
        }

    companion object {
        @JvmField val NULL: Any = Any()

        @JvmField val ATOMIC: AtomicHelper = object : AtomicHelper() {
            override fun casValue(future: BaseFuture, expect: Any?, update: Any?): Boolean =
                synchronized(future) {
                    if (future.value !== expect) return false
                    future.value = update
                    true
                }
        }

        /** Called once the value is set: wakes every waiting get(). */
        @JvmStatic
        fun complete(future: BaseFuture) {
            // This stub only wakes waiting get() calls; Guava's complete also runs the future's
            // listeners.
            synchronized(future) { (future as Object).notifyAll() }
        }
    }
}
