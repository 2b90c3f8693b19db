// Stand-in for Firestore's AsyncQueue (serial work queue with delayed, cancellable tasks) and its lock helpers.
package scheduling

import app.dispatch.TaggedRunnable
import concurrency.JobState
import jobs.DelayedJob
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** What a delayed task is for. */
enum class TimerKind { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT, RETRY_TRANSACTION }

/** The serial async queue: one worker thread runs everything put on it, in order. */
open class WorkQueue {
    @Volatile private var thread: Thread? = null

    private val scheduler = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "WorkQueue").also {
            it.isDaemon = true
            thread = it
        }
    }

    /** Delayed tasks that have neither run nor been cancelled. */
    private val delayedTasks = ArrayList<DelayedJob>()

    @JvmField val executor: Executor = Executor { command -> scheduler.execute(command) }

    /** Runs [task] on this queue after [delayMs]; the returned handle can cancel it. */
    fun enqueueAfterDelay(kind: TimerKind, delayMs: Long, task: Runnable): DelayedJob {
        val handle = DelayedJob(owner = this, current = task, job = JobState())
        synchronized(handle) {
            handle.source = scheduler.schedule({
                synchronized(handle) {}
                TaggedRunnable(handle, 28).run()
            }, delayMs, TimeUnit.MILLISECONDS)
        }
        synchronized(delayedTasks) { delayedTasks.add(handle) }
        return handle
    }

    /** Throws unless called on this queue's thread. */
    fun verifyOnQueue() {
        val current = Thread.currentThread()
        check(current === thread) {
            "We are running on the wrong thread. Expected to be on the WorkQueue thread but was ${current.name}"
        }
    }

    internal fun removeDelayed(handle: DelayedJob) {
        synchronized(delayedTasks) { delayedTasks.remove(handle) }
    }
}

/** A lock abstraction. */
interface Lockable

/** A lock backed by a Semaphore. */
class SemaphoreLock(permits: Int = 1) : Lockable {
    @JvmField val semaphore = Semaphore(permits)
}

/** Runs tasks at most once per interval; remembers when it last ran one. */
class ThrottledRunner {
    @JvmField var lastRunMillis: Long = 0
}
