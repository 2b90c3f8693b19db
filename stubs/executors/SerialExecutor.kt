// Stand-in for a serial executor (tasks run one at a time, in order, on a backing executor).
package executors

import app.dispatch2.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

class SerialExecutor(private val backing: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        synchronized(this) {
            tasks.add(DispatchRunnable(20, this, command))
            if (active == null) scheduleNext()
        }
    }

    fun scheduleNext() {
        synchronized(this) {
            active = tasks.poll()
            active?.let { backing.execute(it) }
        }
    }
}
