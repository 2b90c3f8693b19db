/*
 * Robolectric tests that drive FirestoreClient through DispatchRunnable tags. A user change
 * cancels waits for pending writes and restarts the streams. Waits for pending writes either
 * complete at once or park under the last batch. Bundle metadata is stored as a single row, and a
 * stream close before start or an unchanged reachability leaves the streams untouched.
 */
package app.dispatch2

import auth.User
import bundles.BundleMetadata
import client.FirestoreClient
import com.google.android.gms.tasks.TaskCompletionSource
import model.SnapshotVersion
import model.Timestamp
import observers.StreamObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import remote.Reachability
import remote.StreamState
import rpc.CallStatus

@RunWith(RobolectricTestRunner::class)
class FirestoreClientJobsTest {
    private val client = FirestoreClient.create(RuntimeEnvironment.getApplication(), "(default)", "app", "proj")
    private val remote = client.syncEngine.remoteStore

    /**
     * Inserts a mutation batch row directly for the given user.
     */
    private fun batch(uid: String, path: String, id: Int) = client.localStore.persistence.execute(
        "INSERT INTO document_mutations (uid, path, batch_id) VALUES (?, ?, ?)", uid, path, id
    )

    /**
     * Registers a wait for pending writes on a fresh completion source under tag 12 and returns
     * that source.
     */
    private fun awaitWrites() = TaskCompletionSource<Any?>().also { DispatchRunnable(it, client, 12).run() }

    @Test
    fun credentialChangeCancelsWritesAndRestartsStreams() {
        batch("", "rooms/a", 3)
        batch("bob", "rooms/b", 5)
        remote.writeStream.start()
        val waiting = awaitWrites()
        // Switching to "bob" fails the wait with CANCELLED and clears all waits. The last batch id
        // becomes bob's 5, a snapshot covering both documents is raised, and the write stream is
        // closed, reset and started again.
        DispatchRunnable(13, client, User("bob")).run()
        val error = waiting.task.exception as StoreException
        assertEquals(StoreErrorCode.CANCELLED, error.code)
        assertEquals("'waitForPendingWrites' task is cancelled due to User change.", error.message)
        assertTrue(client.syncEngine.pendingWrites.isEmpty())
        assertEquals(5, client.localStore.mutationQueue.lastBatchId())
        assertEquals(listOf("rooms/a", "rooms/b"), client.eventManager.snapshots.single().first.keys.map { it.path })
        assertEquals(listOf("start", "close Initial ${CallStatus.OK}", "reset", "start"), remote.writeStream.events)
    }

    @Test
    fun pendingWritesCompleteAtOnceOrWaitUnderTheLastBatch() {
        // With no batches the wait succeeds at once. After batch 7 is added, both waits queue
        // under 7 in the order they were made.
        assertTrue(awaitWrites().task.isSuccessful)
        batch("", "rooms/a", 7)
        val first = awaitWrites()
        val second = awaitWrites()
        assertFalse(first.task.isComplete)
        assertEquals(listOf(first, second), client.syncEngine.pendingWrites[7])
    }

    @Test
    fun bundleMetadataIsWrittenAsOneSqliteRow() {
        val metadata = BundleMetadata("b1", 2, SnapshotVersion(Timestamp(12, 34)), 5, 99L)
        DispatchRunnable(18, client.localStore, metadata).run()
        // Running the same metadata twice still leaves one row. Its columns read as id, version,
        // the timestamp's 12 and 34, then 5 and 99.
        DispatchRunnable(18, client.localStore, metadata).run()
        val rows = client.localStore.persistence.query("SELECT * FROM bundles").rows { r -> (0..5).map { r.getString(it) } }
        assertEquals(listOf(listOf("b1", "2", "12", "34", "5", "99")), rows)
    }

    @Test
    fun streamsStayOnCloseBeforeStartOrAgreeingReachability() {
        val watch = remote.watchStream
        // A server close on a stream that never started throws and leaves the stream in Initial.
        val close = runCatching { DispatchRunnable(23, StreamObserver(watch), CallStatus(firestore.ErrorCode.ABORTED)).run() }
        assertTrue(close.exceptionOrNull()!!.message!!.endsWith("server close on non-started stream!"))
        assertEquals(StreamState.Initial, watch.currentState)
        // After each state update, the reachability event produces no events on either the watch
        // stream or the write stream.
        remote.stateTracker.updateState(2)
        DispatchRunnable(26, remote, Reachability.REACHABLE).run()
        remote.stateTracker.updateState(3)
        DispatchRunnable(26, remote, Reachability.UNREACHABLE).run()
        assertTrue(watch.events.isEmpty() && remote.writeStream.events.isEmpty())
    }
}
