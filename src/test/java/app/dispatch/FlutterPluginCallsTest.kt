package app.dispatch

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
import messaging.MethodResult
import methodchannel.ChannelResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import registry.AppRegistry
import store.InstanceArgs
import store.StorePlugin
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class FlutterPluginCallsTest {
    private fun <T> pooled(task: (TaskCompletionSource<T>) -> Runnable): Task<T> =
        TaskCompletionSource<T>().also { cachedThreadPool.execute(task(it)) }.task

    private fun failure(task: Task<*>) = runCatching { Tasks.await(task) }.exceptionOrNull()?.cause?.message

    private fun init(name: String, options: OptionsMessage) = pooled<InitializeResponse> {
        PlatformCallTask(CorePlugin().apply { context = getApplication() }, name, options, it, 3)
    }

    @Test
    fun initializeAppThenDeleteAppByName() {
        val response = Tasks.await(init("app1", OptionsMessage("key", "id", authDomain = "d.example")))
        assertEquals("app1 d.example", "${response.name} ${response.options.authDomain}")
        Tasks.await(pooled<Void?> { TaskRunnable(22, "app1", it) })
        assertEquals(false, "app1" in AppRegistry.instances)
    }

    @Test
    fun terminateAllWithTwoInstances() {
        val instances = listOf("(default)", "db2").map { StorePlugin.instanceFor(InstanceArgs("t", it, getApplication())) }
        val store = StorePlugin().apply { registrations["x"] = 1 }
        Tasks.await(pooled<Void?> { TaskRunnable(26, store, it) })
        assertEquals(listOf(true, true), instances.map { it.terminated })
        assertEquals(0, StorePlugin.listeners.size + store.registrations.size)
    }

    @Test
    fun errorForwarded() {
        val seen = ArrayList<String>()
        val result = MethodResult(MethodResult(object : ChannelResult {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { seen += "$errorCode $errorMessage $errorDetails" }
            override fun notImplemented() {}
        }))
        PlatformCallTask(result, "code", "message" as Any?, 7, 2).run()
        assertEquals(listOf("code message 7"), seen)
    }

    @Test
    fun failurePaths() {
        assertEquals("ApiKey must be set.", failure(init("app2", OptionsMessage("", "id"))))
        assertEquals("FirebaseApp with name nope doesn't exist.", failure(pooled<Void?> { TaskRunnable(22, "nope", it) }))
        val args = InstanceArgs("f", "(default)", getApplication())
        StorePlugin.instanceFor(args).j()
        val reported = CompletableFuture<Throwable>()
        cachedThreadPool.execute(TaskRunnable(23, args, object : Reply {
            override fun complete(result: Any?) { reported.complete(null) }
            override fun fail(error: Throwable) { reported.complete(error) }
        }))
        assertEquals("The client has already been terminated", reported.get().message)
        RegistryPlugin.instances["p"] = 1
        val plugin = RegistryPlugin().apply { disposeFailure = IllegalStateException("boom") }
        assertEquals("boom", failure(pooled<Void?> { TaskRunnable(21, plugin, it) }))
        assertEquals(1, RegistryPlugin.instances.size)
    }
}
