// Stand-in for the Firebase app (FirebaseApp) (not served by any reachable registry).
// A class here (not a typealias) because the Java FirebaseAuth stand-in names appcore.AppHandle.
package appcore

import android.content.Context
import firebaseapp.AppOptions
import registry.AppRegistry

/** A Firebase app, kept in [AppRegistry.instances] under its name until deleted. Also named firebaseapp.AppInstance and apps.AppHandle. */
class AppHandle private constructor(
    @JvmField val name: String,
    @JvmField val options: AppOptions,
    @JvmField val context: Context?,
) {
    @JvmField
    var automaticDataCollectionEnabled: Boolean = true

    @Volatile
    @JvmField
    var deleted: Boolean = false

    /** Removes this app from the registry; throws IllegalStateException if it was already deleted. */
    fun delete() {
        synchronized(AppRegistry.instances) {
            check(!deleted) { "FirebaseApp $name was deleted" }
            deleted = true
            AppRegistry.instances.remove(name)
        }
    }

    companion object {
        /** Creates and registers an app under [name]; throws IllegalStateException if the name is taken. */
        @JvmStatic
        fun initialize(options: AppOptions, context: Context?, name: String): AppHandle =
            synchronized(AppRegistry.instances) {
                check(!AppRegistry.instances.containsKey(name)) { "FirebaseApp name $name already exists!" }
                val app = AppHandle(name, options, context)
                AppRegistry.instances[name] = app
                app
            }

        /** Returns the app registered under [name]; throws IllegalStateException when there is none. */
        @JvmStatic
        fun byName(name: String): AppHandle =
            synchronized(AppRegistry.instances) {
                AppRegistry.instances[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
            }

        @JvmStatic
        fun getInstance(name: String): AppHandle = byName(name)
    }
}
