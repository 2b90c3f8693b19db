// Stand-in for the FlutterFire Firestore plugin's pigeon messages and instance lookup.
package firestoreplugin

import com.google.firebase.firestore.FirebaseFirestore
import store.StorePlugin

/** FirestorePigeonFirebaseApp: the same message as store.InstanceArgs. */
typealias AppMessage = store.InstanceArgs

/** The pigeon Source sent by Dart. */
enum class PigeonSource { SERVER_AND_CACHE, SERVER, CACHE }

/** The pigeon ServerTimestampBehavior sent by Dart. */
enum class PigeonServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

/** PigeonGetOptions. */
class GetOptions(
    @JvmField val source: PigeonSource,
    @JvmField val serverTimestampBehavior: PigeonServerTimestampBehavior,
)

/** getFirestoreFromPigeon: the cached instance for the app, shared with StorePlugin. */
object FirestoreLookup {
    @JvmStatic
    fun get(app: AppMessage): FirebaseFirestore = StorePlugin.instanceFor(app)
}
