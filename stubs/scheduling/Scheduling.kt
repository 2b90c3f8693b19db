// Stand-in for Firestore's AsyncQueue (serial work queue with delayed, cancellable tasks) and its lock helpers.
package scheduling

import app.dispatch.TaggedRunnable
import concurrency.JobState
import jobs.DelayedJob
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

open class WorkQueue {
    @Volatile private var thread: Thread? = null

    private val scheduler = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "WorkQueue").also {
            it.isDaemon = true
            thread = it
        }
    }

    @JvmField val executor: Executor = Executor { command -> scheduler.execute(command) }

    /**
     * The timer kind is ignored; Firestore's AsyncQueue keeps it so scheduled tasks can be found
     * and run early.
     */
    fun enqueueAfterDelay(kind: TimerKind, delayMs: Long, task: Runnable): DelayedJob {
        val handle = DelayedJob(owner = this, current = task, job = JobState())
        synchronized(handle) {
            handle.source = scheduler.schedule({
                // Waits until source is set: TaggedRunnable 28 runs the task only while it is.
                synchronized(handle) {}
                TaggedRunnable(handle, 28).run()
            }, delayMs, TimeUnit.MILLISECONDS)
        }
        return handle
    }

    fun verifyOnQueue() {
        val current = Thread.currentThread()
        check(current === thread) {
            "We are running on the wrong thread. Expected to be on the WorkQueue thread but was ${current.name}"
        }
    }
}

interface Lockable

class SemaphoreLock : Lockable {
    @JvmField val semaphore = Semaphore(1)
}

class ThrottledRunner {
    @JvmField var lastRunMillis: Long = 0
}
