// Stand-in for the FlutterFire Firestore plugin: its Firestore instance cache and instance arguments.
package store

import client.ClientProvider
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Which database instance to use (FirestorePigeonFirebaseApp): the app name and database id
 * pick the instance; the app context and settings are used when it is created.
 */
class InstanceArgs(
    @JvmField val appName: String,
    @JvmField val databaseId: String = "(default)",
    @JvmField val context: Any? = null,
    @JvmField val settings: Map<String, Any?> = emptyMap(),
) {
    override fun equals(other: Any?): Boolean =
        other is InstanceArgs && other.appName == appName && other.databaseId == databaseId

    override fun hashCode(): Int = appName.hashCode() * 31 + databaseId.hashCode()
}

class StorePlugin {
    /** Stream and listener registrations made by this plugin, keyed by id. */
    @JvmField val registrations = HashMap<String, Any?>()

    fun reset() {
        synchronized(registrations) { registrations.clear() }
    }

    companion object {
        /** The instance cache: each Firestore instance mapped to the arguments it was made for. */
        @JvmField val listeners: MutableMap<FirebaseFirestore, Any?> = HashMap()

        @JvmStatic
        fun instanceFor(args: InstanceArgs): FirebaseFirestore =
            synchronized(listeners) {
                listeners.entries.firstOrNull { it.value == args }?.key
                    ?: FirebaseFirestore(args.context, args.databaseId, args.appName,
                                      ClientProvider(args.context, args.databaseId, args.appName))
                        .also { listeners[it] = args }
            }
    }
}
