// Stand-in for the Firebase app (FirebaseApp) (not served by any reachable registry).
// A class here (not a typealias) because the Java FirebaseAuth stand-in names appcore.AppHandle.
package appcore

import android.content.Context
import firebaseapp.AppOptions
import registry.AppRegistry

class AppHandle private constructor(
    @JvmField val name: String,
    @JvmField val options: AppOptions,
) {
    @JvmField
    var automaticDataCollectionEnabled: Boolean = true

    @Volatile
    @JvmField
    var deleted: Boolean = false

    fun delete() {
        synchronized(AppRegistry.instances) {
            // A second delete throws here; FirebaseApp.delete returns quietly for an app already
            // deleted.
            check(!deleted) { "FirebaseApp $name was deleted" }
            deleted = true
            AppRegistry.instances.remove(name)
        }
    }

    companion object {
        @JvmStatic
        fun initialize(options: AppOptions, context: Context?, name: String): AppHandle =
            synchronized(AppRegistry.instances) {
                check(!AppRegistry.instances.containsKey(name)) { "FirebaseApp name $name already exists!" }
                val app = AppHandle(name, options)
                AppRegistry.instances[name] = app
                app
            }

        @JvmStatic
        fun byName(name: String): AppHandle =
            synchronized(AppRegistry.instances) {
                AppRegistry.instances[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
            }

        @JvmStatic
        fun getInstance(name: String): AppHandle = byName(name)
    }
}
