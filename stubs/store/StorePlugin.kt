// Stand-in for the FlutterFire Firestore plugin: its Firestore instance cache and instance arguments.
package store

import client.ClientProvider
import com.google.firebase.firestore.FirebaseFirestore

// FirestorePigeonFirebaseApp: the app name and database id pick the instance; the context is
// used when it is created.
class InstanceArgs(
    @JvmField val appName: String,
    @JvmField val databaseId: String = "(default)",
    @JvmField val context: Any? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is InstanceArgs && other.appName == appName && other.databaseId == databaseId

    override fun hashCode(): Int = appName.hashCode() * 31 + databaseId.hashCode()
}

class StorePlugin {
    @JvmField val registrations = HashMap<String, Any?>()

    fun reset() {
        synchronized(registrations) { registrations.clear() }
    }

    companion object {
        /** The instance cache: each instance mapped to its InstanceArgs. */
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
