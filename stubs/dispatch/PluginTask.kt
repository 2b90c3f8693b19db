// Stand-in for the FlutterFire core plugin's pooled task (not served by any reachable registry).
package dispatch

import com.google.android.gms.tasks.TaskCompletionSource
import firebaseapp.AppInstance
import firebasecore.CorePlugin
import firebasecore.InitializeResponse
import firebasecore.OptionsMessage

class PluginTask(
    private val plugin: CorePlugin,
    private val app: AppInstance,
    private val source: TaskCompletionSource<InitializeResponse>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        try {
            val o = app.options
            val options = OptionsMessage(
                apiKey = o.apiKey,
                appId = o.applicationId,
                databaseUrl = o.databaseUrl,
                messagingSenderId = o.gcmSenderId,
                projectId = o.projectId,
                storageBucket = o.storageBucket,
                trackingId = o.gaTrackingId,
                authDomain = CorePlugin.authDomains[app.name],
            )
            // No plugin constants go into the response here; the FlutterFire core plugin also
            // awaits each registered plugin's constants for the app.
            source.setResult(InitializeResponse(app.name, options, app.automaticDataCollectionEnabled))
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
