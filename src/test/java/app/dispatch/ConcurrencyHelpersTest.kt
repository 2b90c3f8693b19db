/*
 * Plain JUnit tests for the ordering of SerialExecutor, the one-shot DeferredProvider, the
 * accumulating SetProvider, and the completion of futures and task sources from callables. The
 * tags of TaskRunnable and DispatchRunnable choose the behavior under test.
 */
package app.dispatch

import app.dispatch2.DispatchRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import concurrent.ResultFuture
import concurrent.SerialExecutor
import futures.BaseFuture
import inject.DeferredProvider
import inject.SetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import sources.ValueSource
import tasks.FutureCompleter
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

class ConcurrencyHelpersTest {
    @Test
    fun serialExecutorRunsTwoTasksInOrderWithTheFirstThrowing() {
        val log = ArrayList<String>()
        val backing = ArrayDeque<Runnable>()
        // The backing queue only collects runnables. The loop below runs them by hand, one at a
        // time.
        val executor = SerialExecutor { backing.add(it) }
        executor.execute { log += "first"; throw IllegalStateException("x") }
        executor.execute { log += "second" }
        // Only one runnable reaches the backing queue while the first task is pending. The second
        // follows only after the first has run, even though the first throws.
        assertEquals(1, backing.size)
        while (backing.isNotEmpty()) runCatching { backing.removeFirst().run() }.onFailure { log += "thrown ${it.message}" }
        assertEquals(listOf("first", "thrown x", "second"), log)
        // The throwing task still releases its permit, which leaves one permit available.
        assertEquals(1, executor.permits.availablePermits())
    }

    @Test
    fun providers() {
        val handed = ArrayList<Any?>()
        val deferred = DeferredProvider().apply { handler = inject.AvailabilityHandler { handed += it.get() } }
        TaskRunnable(9, deferred, ValueSource { "v1" }).run()
        // Providing a second value throws, and the handler is not called again.
        val second = runCatching { TaskRunnable(9, deferred, ValueSource { "v2" }).run() }.exceptionOrNull()
        assertEquals("provide() can be called only once.", (second as IllegalStateException).message)
        assertEquals(listOf<Any?>("v1"), handed)
        assertEquals("v1", deferred.get())

        val set = SetProvider()
        TaskRunnable(10, set, ValueSource { "a" }).run()
        // After the first value, values stays null until get() is called. get() then returns
        // {"a"}, and later values accumulate into the same set.
        assertEquals(null, set.values)
        assertEquals(setOf("a"), set.get())
        TaskRunnable(10, set, ValueSource { "b" }).run()
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test
    fun futureCompleterAndCallable() {
        val empty = ResultFuture()
        TaskRunnable(15, Callable { null }, FutureCompleter(empty)).run()
        // A null result is stored as the BaseFuture.NULL marker, and get() maps that marker back
        // to null.
        assertSame(BaseFuture.NULL, empty.value)
        assertEquals(null, empty.get())
        val failed = ResultFuture()
        TaskRunnable(15, Callable { throw IOException("io") }, FutureCompleter(failed)).run()
        // The IOException thrown by the callable surfaces as the cause of an ExecutionException
        // from get().
        assertEquals("io", runCatching { failed.get() }.exceptionOrNull().let { (it as ExecutionException).cause!!.message })

        val source = TaskCompletionSource<Any?>()
        val rethrown = runCatching { DispatchRunnable(27, Callable { throw IOException("z") }, source).run() }.exceptionOrNull()
        // Tag 27 fails the source with the exception and also rethrows that exception wrapped in a
        // RuntimeException.
        assertEquals("z z", "${(rethrown as RuntimeException).cause!!.message} ${source.task.exception!!.message}")
    }
}
