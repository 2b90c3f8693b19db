// Stand-in for the FlutterFire Firestore plugin's pigeon messages and instance lookup.
package firestoreplugin

import com.google.firebase.firestore.FirebaseFirestore
import store.StorePlugin

typealias AppMessage = store.InstanceArgs

enum class PigeonSource { SERVER_AND_CACHE, SERVER, CACHE }

enum class PigeonServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

class GetOptions(
    @JvmField val source: PigeonSource,
    @JvmField val serverTimestampBehavior: PigeonServerTimestampBehavior,
)

/** getFirestoreFromPigeon. */
object FirestoreLookup {
    @JvmStatic
    fun get(app: AppMessage): FirebaseFirestore = StorePlugin.instanceFor(app)
}
