/*
 * Robolectric tests for Firebase core, Firestore and registry plugin calls that run on the
 * plugin's cached thread pool. The helpers submit a PlatformCallTask or a TaskRunnable with a
 * TaskCompletionSource or a Reply, then block until a result arrives, so every test reads the
 * outcome synchronously. Failures are unwrapped to the message of their cause. The cases cover app
 * initialize and delete, terminating all store instances, waiting for pending writes, clearing
 * persistence, forwarding of method results on the main thread, and error paths.
 */
package app.dispatch

import android.os.Looper.getMainLooper
import app.source.PlatformCallTask
import bridge.RegistryPlugin
import bridge.Reply
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import firebasecore.CorePlugin
import firebasecore.InitializeResponse
import firebasecore.OptionsMessage
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin.Companion.cachedThreadPool
import localstore.SqlitePersistence
import messaging.MethodResult
import methodchannel.ChannelResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import registry.AppRegistry
import store.InstanceArgs
import store.StorePlugin
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class FlutterPluginCallsTest {
    /**
     * Builds the runnable around a fresh completion source, submits it to the pool and returns the
     * source's task so the caller can await it.
     */
    private fun <T> pooled(task: (TaskCompletionSource<T>) -> Runnable): Task<T> =
        TaskCompletionSource<T>().also { cachedThreadPool.execute(task(it)) }.task

    /**
     * Tasks.await wraps a failure in an exception whose cause holds the real error. This returns
     * that cause's message, or null on success.
     */
    private fun failure(task: Task<*>) = runCatching { Tasks.await(task) }.exceptionOrNull()?.cause?.message

    /**
     * The plugin receives the application context before the call, and the task carries the number
     * 3.
     */
    private fun init(name: String, options: OptionsMessage) = pooled<InitializeResponse> {
        PlatformCallTask(CorePlugin().apply { context = getApplication() }, name, options, it, 3)
    }

    /**
     * Runs the given tag with args on the pool and blocks until the Reply reports. It returns null
     * on complete or the error on fail.
     */
    private fun replied(taskId: Int, args: InstanceArgs): Throwable? {
        val reported = CompletableFuture<Throwable?>()
        cachedThreadPool.execute(TaskRunnable(taskId, args, object : Reply {
            override fun complete(result: Any?) { reported.complete(null) }
            override fun fail(error: Throwable) { reported.complete(error) }
        }))
        return reported.get()
    }

    @Test
    fun initializeAppThenDeleteAppByName() {
        val response = Tasks.await(init("app1", OptionsMessage("key", "id", authDomain = "d.example")))
        assertEquals("app1 d.example", "${response.name} ${response.options.authDomain}")
        // Tag 22 deletes the app by name, after which the registry no longer holds it.
        Tasks.await(pooled<Void?> { TaskRunnable(22, "app1", it) })
        assertEquals(false, "app1" in AppRegistry.instances)
    }

    @Test
    fun terminateAllWithTwoInstances() {
        // Two instances, the default one and "db2", exist before the call that terminates them
        // all.
        val instances = listOf("(default)", "db2").map { StorePlugin.instanceFor(InstanceArgs("t", it, getApplication())) }
        val store = StorePlugin().apply { registrations["x"] = 1 }
        Tasks.await(pooled<Void?> { TaskRunnable(26, store, it) })
        assertEquals(listOf(true, true), instances.map { it.terminated })
        // Both the static listeners and this plugin's registrations end up empty.
        assertEquals(0, StorePlugin.listeners.size + store.registrations.size)
    }

    @Test
    fun pendingWritesWaitAndClearPersistenceRemovesTheFile() {
        val args = InstanceArgs("w", "(default)", getApplication())
        // Tag 28 replies with success when no writes are pending.
        assertNull(replied(28, args))
        val firestore = StorePlugin.instanceFor(args)
        val client = firestore.clientProvider.client!!
        // A batch with an empty uid and id 4 is inserted directly so that the client sees a
        // pending write.
        client.localStore.persistence.execute("INSERT INTO document_mutations (uid, path, batch_id) VALUES (?, ?, ?)", "", "rooms/a", 4)
        val waiting = firestore.waitForPendingWrites()
        // Awaiting an empty job on the client queue lets earlier queued work finish before the
        // checks below run.
        Tasks.await(client.queue.enqueue {})
        assertFalse(waiting.isComplete)
        // The waiting task is parked under batch id 4, the last batch.
        assertSame(waiting, (client.syncEngine.pendingWrites[4]!!.single() as TaskCompletionSource<*>).task)
        val file = getApplication().getDatabasePath(SqlitePersistence.databaseName("w", "(default)"))
        assertTrue(file.exists())
        firestore.terminate()
        // After terminate, tag 23 clears persistence, and the database file is removed.
        assertNull(replied(23, args))
        assertFalse(file.exists())
    }

    @Test
    fun wrappedResultForwardsOnTheMainThread() {
        val seen = ArrayList<String>()
        val result = MethodResult(object : ChannelResult {
            override fun success(result: Any?) { seen += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { seen += "error $errorCode $errorMessage $errorDetails" }
            override fun notImplemented() { seen += "notImplemented" }
        })
        result.success(1)
        result.error("code", "message", 7)
        result.notImplemented()
        // Nothing reaches the inner result until the main looper runs.
        assertEquals(emptyList<String>(), seen)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("success 1", "error code message 7", "notImplemented"), seen)
    }

    @Test
    fun failurePaths() {
        // An empty API key makes initialize fail, and deleting an unknown app name fails with that
        // name in the message.
        assertEquals("ApiKey must be set.", failure(init("app2", OptionsMessage("", "id"))))
        assertEquals("FirebaseApp with name nope doesn't exist.", failure(pooled<Void?> { TaskRunnable(22, "nope", it) }))
        val args = InstanceArgs("f", "(default)", getApplication())
        StorePlugin.instanceFor(args).apply { waitForPendingWrites() }.terminate()
        // Once the client is terminated, tag 28 reports that it was terminated.
        assertEquals("The client has already been terminated", replied(28, args)?.message)
        RegistryPlugin.instances["p"] = 1
        val plugin = RegistryPlugin().apply { disposeFailure = IllegalStateException("boom") }
        // A failure during dispose propagates, and the registered instance stays in the registry.
        assertEquals("boom", failure(pooled<Void?> { TaskRunnable(21, plugin, it) }))
        assertEquals(1, RegistryPlugin.instances.size)
    }
}
