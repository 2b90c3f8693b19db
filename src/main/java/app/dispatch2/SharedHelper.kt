/*
 * Implements five unrelated callback interfaces in one class, and the constructor used sets kind.
 * Kind changes equals, hashCode and toString only when it is 0: such an instance equals any
 * SharedHelper and prints MemoryEagerGcSettings{}. The EngineMessenger constructor attaches a call
 * handler to a platform channel when the object is built. The other members are standalone helpers
 * for view-model creation, list serialization, module version selection, preference summaries and
 * component wrapping.
 */
package app.dispatch2

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import channels.PlatformChannel
import channels.StandardCodec
import com.google.firebase.components.ComponentRegistrar
import com.ronaldodev.medintime.R
import components.ComponentSpec
import engine.EngineMessenger
import factories.ComponentFactory
import futures.FailureHandler
import futures.FutureFailure
import handlers.CallHandler
import injection.Injector
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import localstore.GcSettings
import modules.Selection
import modules.VersionPolicy
import modules.VersionSource
import prefs.SummaryProvider
import text.WrappedText
import viewmodels.EmptyViewModel

class SharedHelper : FailureHandler, GcSettings, ViewModelProvider.Factory, SummaryProvider, VersionPolicy {
    val kind: Int

    companion object {
        @JvmField
        var instance: SharedHelper? = null
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * The manager is ignored; only kind is set.
     */
    constructor(manager: StaggeredGridLayoutManager) {
        kind = 19
    }

    constructor(messenger: EngineMessenger) {
        kind = 3
        val c = CallHandler(this, 5)
        // The handler is attached to the channel before Injector.instance() is called.
        PlatformChannel(messenger, "flutter/deferredcomponent", StandardCodec.INSTANCE, null).setHandler(c)
        Injector.instance()
    }

    /**
     * Ignores the requested class and returns an EmptyViewModel for every type.
     */
    override fun create(type: Class<*>): ViewModel {
        return EmptyViewModel()
    }

    @Throws(IOException::class)
    fun serializeList(list: List<*>): String {
        val b = ByteArrayOutputStream()
        // Every element must be Serializable, or writeObject throws NotSerializableException,
        // which is an IOException.
        val objectOutputStream = ObjectOutputStream(b)
        objectOutputStream.writeObject(list)
        // Flushing pushes data buffered by the object stream into b before toByteArray reads it.
        objectOutputStream.flush()

        // Base64.DEFAULT adds line breaks to long output.
        return Base64.encodeToString(b.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Rethrows the failure, so this never returns a value.
     */
    override fun handle(thrown: FutureFailure): Any {
        throw thrown
    }

    override fun select(context: Context, moduleId: String, resolver: VersionSource): Selection {
        val result: Selection = Selection()
        val localVersion: Int = resolver.getLocalVersion(context, moduleId)
        result.localVersion = localVersion
        // A non-zero local version means the module is present, and the remote lookup then gets
        // false; with no local version it gets true.
        val remoteVersion: Int = if (localVersion != 0) {
            resolver.getRemoteVersion(context, moduleId, false)
        } else {
            resolver.getRemoteVersion(context, moduleId, true)
        }
        // For example, local 3 and remote 5 give 1, local 5 and remote 5 give -1, and local 0 and
        // remote 0 give 0.
        result.remoteVersion = remoteVersion
        // 0 when both versions are 0, otherwise -1 if the local one is at least the remote one, else 1
        result.choice = if (localVersion == 0 && remoteVersion == 0) {
            0
        } else if (localVersion >= remoteVersion) {
            -1
        } else {
            1
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when (kind) {
            // A kind-0 instance equals any SharedHelper, whatever that object's kind; other kinds
            // compare by identity.
            0 -> this === other || other != null && SharedHelper::class.java == other.javaClass
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return when (kind) {
            // Every kind-0 instance shares the class hash code, which keeps it consistent with
            // equals.
            0 -> SharedHelper::class.java.hashCode()
            else -> super.hashCode()
        }
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        // Any other Preference type makes this cast throw ClassCastException.
        preference as EditTextPreference

        // The string resource stands in until the preference holds text.
        return if (TextUtils.isEmpty(preference.text)) preference.context.getString(R.string.not_set) else
            preference.text
    }

    fun isWrappedSequence(charSequence: CharSequence): Boolean {
        // True only for WrappedText; other CharSequence types, including String, return false.
        return charSequence is WrappedText
    }

    fun wrapComponents(registrar: ComponentRegistrar): List<*> {
        val arrayList = ArrayList<Any?>()
        for (component in registrar.components) {
            var item = component
            val name = item.name
            // Components with a null name are added unchanged. Named ones are replaced by a copy
            // whose factory is a ComponentFactory built from the name and the original, so the
            // list keeps the registrar's order and count.
            if (name != null) {
                // Rebuild the component around a factory that carries its name
                val factory = ComponentFactory(18, name, item)
                item = ComponentSpec(
                    name, item.providedTypes, item.dependencies, item.instantiation, item.type, factory, item.events
                )
            }
            arrayList.add(item)
        }
        return arrayList
    }

    /**
     * Does nothing.
     */
    override fun run() {
    }

    override fun toString(): String {
        return when (kind) {
            0 -> "MemoryEagerGcSettings{}"
            else -> super.toString()
        }
    }
}
