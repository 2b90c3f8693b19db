// Stand-in for the Firebase app (FirebaseApp) and its options (not served by any reachable registry).
package firebaseapp

typealias AppInstance = appcore.AppHandle

class AppOptions(
    @JvmField val applicationId: String?,
    @JvmField val apiKey: String?,
    @JvmField val databaseUrl: String?,
    @JvmField val gaTrackingId: String?,
    @JvmField val gcmSenderId: String?,
    @JvmField val storageBucket: String?,
    @JvmField val projectId: String?,
)
