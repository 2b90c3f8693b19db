/*
 * Robolectric tests for local store maintenance against SqlitePersistence. They cover the overlay
 * migration, an index backfill that re-enqueues itself, the wrapping of crashes by kind, and the
 * cancelling of delayed actions. The TaggedRunnable tags choose which job runs.
 */
package app.dispatch

import auth.User
import concurrency.JobState
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import jobs.DelayedJob
import local.Backfiller
import localstore.SqlitePersistence
import logging.LogConfig
import migration.MigrationTask
import model.DocumentKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import scheduling.TimerKind
import scheduling.WorkQueue
import timers.DelayedAction

@RunWith(RobolectricTestRunner::class)
class LocalMaintenanceTest {
    private val db = SqlitePersistence(RuntimeEnvironment.getApplication(), "k", "d")

    @Test
    fun overlayMigrationRecalculatesEachUsersBatchKeysThenDeletesTheRow() {
        // Sets up the migration marker row and a mutation queue for u1 only. The batch for u2 has
        // no queue row.
        db.execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        db.execute("INSERT INTO mutation_queues (uid) VALUES ('u1')")
        db.execute("INSERT INTO document_mutations VALUES ('u1', 'c/a', 1), ('u1', 'c/b', 2), ('u2', 'c/x', 3)")
        TaggedRunnable(MigrationTask(db), 21).run()
        val overlays = db.overlayCache(User("u1")).overlays
        // Overlays are built for u1's keys only, so u2's document is left out.
        assertEquals(setOf(DocumentKey("c/a"), DocumentKey("c/b")), overlays.keys)
        // The migration row has been deleted, so the second run below adds nothing to the cleared
        // overlays.
        assertEquals(0L, db.db.compileStatement("SELECT COUNT(*) FROM data_migrations").simpleQueryForLong())
        overlays.clear()
        TaggedRunnable(MigrationTask(db), 21).run()
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun backfillWritesLogsAndReenqueuesItselfWithItsDelay() {
        db.execute("INSERT INTO remote_documents VALUES ('c/a', '{}'), ('c/b', '{}')")
        val job = DelayedJob(Backfiller(db), WorkQueue())
        // Level 1 lets the backfill log line be recorded. The finally block resets the level to 2
        // even if the run throws.
        LogConfig.level = 1
        try {
            TaggedRunnable(job, 19).run()
        } finally {
            LogConfig.level = 2
        }
        assertEquals("Documents written: 2", ShadowLog.getLogsForTag("IndexBackfiller").single().msg)
        val next = job.current as DelayedJob
        val delay = (next.source as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS)
        // The re-enqueued job's remaining delay lies between 59000 ms and Backfiller.delayMs, and
        // it wraps a TaggedRunnable with the same tag 19. It is cancelled afterwards so it never
        // fires.
        assertTrue(delay in 59_000..Backfiller.delayMs)
        assertEquals(19, (next.current as TaggedRunnable).tag)
        next.cancel()
    }

    @Test
    fun crashIsWrappedByKind() {
        val oom = OutOfMemoryError()
        val e1 = runCatching { TaggedRunnable(oom, 27).run() }.exceptionOrNull()!!
        // An OutOfMemoryError is rethrown as a new OutOfMemoryError with a hint message and the
        // original as its cause. Any other throwable becomes a plain RuntimeException with a fixed
        // message.
        assertTrue(e1 is OutOfMemoryError && e1.message!!.contains("Check your queries") && e1.cause === oom)
        val boom = IllegalStateException()
        val e2 = runCatching { TaggedRunnable(boom, 27).run() }.exceptionOrNull()!!
        assertTrue(e2.javaClass == RuntimeException::class.java && e2.cause === boom)
        assertEquals("Internal error in Cloud Firestore (26.0.2).", e2.message)
    }

    @Test
    fun delayedJobIsCancelledOnlyWhileScheduledAndPendingAlwaysCleared() {
        val queue = WorkQueue()
        val late = DelayedAction(queue.enqueueAfterDelay(TimerKind.GARBAGE_COLLECTION, 60_000, Runnable {}), "p")
        TaggedRunnable(late, 99).run()
        // A job that is still scheduled gets cancelled, and pending is cleared.
        assertTrue((late.handle!!.job as JobState).cancelled && late.pending == null)

        val done = DelayedAction(queue.enqueueAfterDelay(TimerKind.GARBAGE_COLLECTION, 60_000, Runnable {}), "p")
        val state = done.handle!!.job as JobState
        // Marking the job completed means the run must not cancel it, but pending is still
        // cleared.
        state.completed = true
        TaggedRunnable(done, 99).run()
        assertTrue(!state.cancelled && done.pending == null)
    }
}
