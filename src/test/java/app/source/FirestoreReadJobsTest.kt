/*
 * Tests three read paths of the Firestore client under Robolectric: transaction document reads,
 * aggregation queries against a scripted backend, and a named-query lookup whose reply comes back
 * through a pigeon result. Each path is started through a task job or callback adapter and then
 * awaited with Tasks.await. The transaction, the client and its backend are fields, so a later
 * call in one test sees the versions and requests left by an earlier one. Failures are read as the
 * cause of the exception Tasks.await throws, or, for named queries, as the value the error
 * callback stores.
 */
package app.source

import app.bridge.CallbackAdapter
import client.*
import com.google.android.gms.tasks.*
import firestore.*
import firestoreapi.DocumentSnapshotData as Snap
import firestorecore.*
import firestoremodel.*
import firestoremodel.LookupState.State.*
import firestoreplugin.*
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin.Companion.cachedThreadPool
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import pigeon.PigeonResult
import proto.*

@RunWith(RobolectricTestRunner::class)
class FirestoreReadJobsTest {
    // One transaction per test instance; every txGet in a test records into the same readVersions
    // map, which errorPaths relies on to see a conflicting second read.
    private val tx = FirestoreTransaction()
    private val client = FirestoreClient.create(RuntimeEnvironment.getApplication(), "(default)", "app", "p")
    // The call provider at the bottom of the client's sync engine: tests script its replies with
    // answer() and read the requests it was sent.
    private val backend = client.syncEngine.remoteStore.datastore.channel.callProvider
    private val docs = listOf(mapOf("age" to 40L))
    private fun v(n: Long) = SnapshotVersion(n, 0)
    // Tasks.await wraps a task failure in an ExecutionException, so the cause is the task's own
    // exception; a failure with no cause fails the test at the !!.
    private fun fails(t: Task<*>) = assertThrows(Exception::class.java) { Tasks.await(t) }.cause!!

    // Transaction.lookup (else) then .get (12)
    private fun txGet(key: String, n: Long, state: LookupState.State = FOUND) =
        Tasks.forResult<Any?>(listOf(LookupState(key, v(n), state))).continueWithTask({ it.run() }, CallbackAdapter(tx, 14))
            .continueWith({ it.run() }, CallbackAdapter(firestoreapi.TransactionFetch("db"), 12))

    // Returns the task of the enqueued job as first and the completion task that job fills as
    // second; an unsupported spec surfaces on first, a server failure on second.
    private fun aggregate(vararg s: AggregationSpec) = TaskCompletionSource<Any?>().let {
        client.queue.enqueue(PlatformCallTask(client, CoreQuery("r/1/u"), AggregateFieldList().apply { addAll(s) }, it, 6)) to it.task
    }

    // Registers a named query "q" over docs for instance "j9", then looks up the given name from
    // the cache on the cached thread pool.
    private fun named(name: String): Any? {
        val app = store.InstanceArgs("j9")
        FirestoreLookup.get(app).namedQueries["q"] = FirestoreQuery("q", docs)
        val reply = TaskCompletionSource<Any?>()
        val result = object : PigeonResult {
            override fun success(r: Any?) = reply.setResult(r)
            // Errors are stored as the result, so Tasks.await returns the Throwable instead of
            // throwing and callers cast it.
            override fun error(e: Throwable) = reply.setResult(e)
        }
        cachedThreadPool.execute(PlatformCallTask(app, name, result, GetOptions(PigeonSource.CACHE, PigeonServerTimestampBehavior.NONE), 4))
        return Tasks.await(reply.task)
    }

    @Test
    fun transactionGet() {
        assertNotNull((Tasks.await(txGet("a", 1)) as Snap).doc)
        // A NO_DOCUMENT lookup gives a snapshot with a null doc and records SnapshotVersion.NONE,
        // not v(5), as the read version of "b".
        assertNull((Tasks.await(txGet("b", 5, NO_DOCUMENT)) as Snap).doc)
        assertEquals(mapOf("a" to v(1), "b" to SnapshotVersion.NONE), tx.readVersions)
    }

    @Test
    fun aggregation() {
        // The backend answers under wire aliases, not the caller's names: aggregate_1 = 3 and
        // aggregate_2 = 41.5.
        backend.answer(listOf(AggregationResponse(mapOf("aggregate_1" to 3L, "aggregate_2" to 41.5))))
        // Count and sum share the alias "n", so only two aggregations are sent: count as
        // aggregate_1 and the average on age as aggregate_2. The replies map back to n = 3 and
        // mean = 41.5, and the sum is dropped.
        val out = aggregate(CountAggregate("n"), AverageAggregate("age", "mean"), SumAggregate("age", "n")).second
        assertEquals(mapOf("n" to 3L, "mean" to 41.5), Tasks.await(out))
        val sent = (backend.requests.single() as AggregationRequest).structuredAggregationQuery!!.aggregations
        assertEquals(listOf("aggregate_1", "aggregate_2", "age"), sent.map { it.alias } + sent[1].avg!!.field!!.fieldPath)
    }

    @Test
    fun namedQuery() {
        val snap = named("q") as Map<*, *>
        assertEquals(listOf(docs, true), listOf(snap["documents"], (snap["metadata"] as Map<*, *>)["isFromCache"]))
    }

    @Test
    fun errorPaths() {
        // Reading "a" at version 1 first makes the next read of "a" at version 2 a conflict.
        Tasks.await(txGet("a", 1))
        assertEquals(ErrorCode.ABORTED, (fails(txGet("a", 2)) as FirestoreError).code)
        // The aborted read leaves the version recorded by the first read in place.
        assertEquals(v(1), tx.readVersions["a"])

        // An anonymous AggregationSpec subclass is none of the known kinds, so the enqueued job
        // fails before any request is built.
        val odd = fails(aggregate(object : AggregationSpec("odd", "age") {}).first)
        assertEquals("Unsupported aggregation", odd.message)

        // No backend answer is scripted in this test, so the count after this operation fails with
        // UNAVAILABLE.
        Tasks.await(client.queue.enqueue(ClientOperation(client, 1)))
        val error = fails(aggregate(CountAggregate()).second)
        assertEquals("UNAVAILABLE Failed to get result from server.", "${(error as FirestoreError).code} ${error.message}")

        // An unregistered name reaches the error callback as a NullPointerException whose message
        // begins with the not-found text.
        assertTrue((named("x") as NullPointerException).message!!.startsWith("Named query has not been found."))
    }
}
