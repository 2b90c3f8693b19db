// Stand-in for the FlutterFire core plugin and its pigeon messages (not served by any reachable registry).
package firebasecore

import android.content.Context

class CorePlugin {
    @JvmField
    var context: Context? = null

    companion object {
        @JvmField
        val authDomains: MutableMap<String, String> = HashMap()
    }
}

class OptionsMessage(
    val apiKey: String? = null,
    val appId: String? = null,
    val databaseUrl: String? = null,
    val messagingSenderId: String? = null,
    val projectId: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null,
    val authDomain: String? = null,
)

class InitializeResponse(
    @JvmField val name: String,
    @JvmField val options: OptionsMessage,
    @JvmField val isAutomaticDataCollectionEnabled: Boolean?,
)
