/*
 * Robolectric tests for the SharedHelper and CallbackAdapter helpers around Firebase components.
 * They cover Base64 Java serialization of lists, the choice between local and remote module
 * versions, the wrapping of named components, construction through a reflected constructor,
 * container factories selected by tag, and registration of the deferred component channel.
 */
package app.dispatch2

import app.bridge.CallbackAdapter
import appcheckinterop.AppCheckInterop
import appcheckinterop.AppCheckTokenListener
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.storage.StorageRegistrar
import components.ComponentSpec
import components.DependencyContainer
import components.InstanceFactory
import factories.ComponentFactory
import handlers.CallHandler
import io.flutter.plugins.firebase.appcheck.FlutterFirebaseAppRegistrar
import java.io.IOException
import modules.VersionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transport.Messenger
import android.util.Base64
import java.io.ObjectInputStream

@RunWith(RobolectricTestRunner::class)
class ComponentJobsTest {
    private val helper = SharedHelper(0)

    @Test
    fun serializeListRoundTripsOrThrows() {
        val list = arrayListOf("a", 1, listOf(2.5))
        // serializeList returns Base64 text of a Java-serialized object, so decoding it and
        // calling readObject restores an equal list.
        val bytes = Base64.decode(helper.serializeList(list), Base64.DEFAULT)
        assertEquals(list, ObjectInputStream(bytes.inputStream()).readObject())
        // A bare Any is not Serializable, so serialization fails with an IOException.
        assertThrows(IOException::class.java) { helper.serializeList(listOf(Any())) }
    }

    @Test
    fun versionChoice() {
        val asked = ArrayList<Boolean>()
        // Builds a version source with fixed local and remote versions that records the
        // forceStaging flag of each remote query. It returns the local version, the remote version
        // and the choice.
        fun choose(local: Int, remote: Int) = helper.select(RuntimeEnvironment.getApplication(), "m", object : VersionSource {
            override fun getLocalVersion(context: android.content.Context, moduleId: String) = local
            override fun getRemoteVersion(context: android.content.Context, moduleId: String, forceStaging: Boolean) =
                remote.also { asked.add(forceStaging) }
        }).let { listOf(it.localVersion, it.remoteVersion, it.choice) }
        // Traced cases: 0 and 0 give choice 0, local 3 against remote 2 gives -1, and local 1
        // against remote 2 gives 1. Only the first remote query runs with forceStaging true.
        assertEquals(listOf(0, 0, 0), choose(0, 0))
        assertEquals(listOf(3, 2, -1), choose(3, 2))
        assertEquals(listOf(1, 2, 1), choose(1, 2))
        assertEquals(listOf(true, false, false), asked)
    }

    @Test
    fun wrapsNamedComponentsOnly() {
        val factory = InstanceFactory { it.get(String::class.java) }
        // A component spec that provides String and has no dependencies.
        fun spec(name: String?) = ComponentSpec(name, setOf(String::class.java), emptySet(), 0, 0, factory, emptySet())
        val unnamed = spec(null)
        val out = helper.wrapComponents(object : ComponentRegistrar {
            override val components = listOf(spec("lib"), unnamed)
        })
        val named = out[0] as ComponentSpec
        assertTrue(named.factory is ComponentFactory)
        // The named component's factory is wrapped but still delegates, so asking the container
        // for String yields "x".
        assertEquals("lib:x", named.name + ":" + named.factory.create(object : DependencyContainer { override fun get(type: Class<*>) = "x" }))
        // A component without a name comes back as the very same object.
        assertTrue(out[1] === unnamed)
    }

    @Test
    fun gsonConstructsThroughConstructor() {
        assertEquals(StringBuilder::class.java, CallbackAdapter(StringBuilder::class.java.getConstructor(), 16).construct()!!.javaClass)
    }

    @Test
    fun containerFactoriesByKind() {
        val appCheck = object : AppCheckInterop { override fun addTokenListener(l: AppCheckTokenListener) {} }
        val c = object : DependencyContainer { override fun get(type: Class<*>) = if (type == AppCheckInterop::class.java) appCheck else null }
        // Tag 7 returns the held value, and tag 8 returns the container's AppCheckInterop. Tag 0
        // with a StorageRegistrar builds a Storage that holds that same interop.
        assertEquals("t", CallbackAdapter("t", 7).create(c))
        assertTrue(CallbackAdapter(FlutterFirebaseAppRegistrar("n", "v"), 8).create(c) === appCheck)
        assertTrue((CallbackAdapter(StorageRegistrar(), 0).create(c) as StorageRegistrar.Storage).appCheck === appCheck)
    }

    @Test
    fun deferredComponentChannelRegistered() {
        val messenger = Messenger()
        val helper = SharedHelper(messenger)
        // Constructing SharedHelper with a messenger registers a CallHandler on
        // "flutter/deferredcomponent" that targets the helper.
        assertTrue((messenger.handlerFor("flutter/deferredcomponent") as CallHandler).target === helper)
    }
}
