// Stand-in for Firestore's DelayedTask handle (also used as the index-backfill scheduler's state).
package jobs

import concurrency.JobState
import java.util.concurrent.ScheduledFuture

/**
 * Role (a), the backfill scheduler: owner = the Backfiller, source = its WorkQueue, current = the
 * handle of its next run. Role (b), a delayed task: owner = the WorkQueue, source = the pending
 * ScheduledFuture (null once run or cancelled), current = the Runnable, job = its JobState.
 */
open class DelayedJob(
    @JvmField var owner: Any? = null,
    @JvmField var source: Any? = null,
    @JvmField var current: Any? = null,
    @JvmField var job: Any? = JobState(),
) {
    fun markDone() {
        synchronized(this) {
            source = null
            (job as? JobState)?.completed = true
        }
    }

    fun cancel() {
        val future = synchronized(this) { source as? ScheduledFuture<*> } ?: return
        future.cancel(false)
        (job as? JobState)?.cancelled = true
        markDone()
    }
}
