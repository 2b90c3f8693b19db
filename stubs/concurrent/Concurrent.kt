// Stand-in for androidx/Guava-style concurrency helpers: a priority thread factory, a settable future and a permit-limited serial executor.
package concurrent

import android.os.StrictMode
import app.dispatch.TaskRunnable
import futures.BaseFuture
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

class PriorityThreadFactory(
    @JvmField val priority: Int,
    @JvmField val threadPolicy: StrictMode.ThreadPolicy? = null,
) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(TaskRunnable(14, this, r))
}

class ResultFuture : BaseFuture()

/** Runs queued tasks on [backing], one at a time; TaskRunnable 16 releases the permit. */
class SerialExecutor(private val backing: Executor) : Executor {
    @JvmField val permits: Semaphore = Semaphore(1)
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
