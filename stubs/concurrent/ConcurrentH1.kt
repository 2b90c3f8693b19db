// Stand-in for androidx/Guava-style concurrency helpers: a priority thread factory, a settable future and a permit-limited serial executor.
package concurrent

import android.os.StrictMode
import app.dispatch.TaskRunnable
import futures.BaseFuture
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

/** Threads it makes set their priority (and StrictMode policy, if any) before running. */
class PriorityThreadFactory(
    @JvmField val priority: Int,
    @JvmField val threadPolicy: StrictMode.ThreadPolicy? = null,
    private val name: String = "PriorityThread",
) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(TaskRunnable(14, this, r), name)
}

/** A future completed from outside (by a FutureCompleter). */
class ResultFuture : BaseFuture()

/** Runs queued tasks on [backing], at most [maxRunning] at a time (1 = strictly serial). */
class SerialExecutor(private val backing: Executor, maxRunning: Int = 1) : Executor {
    @JvmField val permits: Semaphore = Semaphore(maxRunning)
    private val queue = ArrayDeque<Runnable>()

    override fun execute(command: Runnable) {
        synchronized(queue) { queue.add(command) }
        scheduleNext()
    }

    fun scheduleNext() {
        while (permits.tryAcquire()) {
            val next = synchronized(queue) { queue.poll() }
            if (next == null) {
                permits.release()
                return
            }
            backing.execute(TaskRunnable(16, this, next))
        }
    }
}
