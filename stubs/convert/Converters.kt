// Stand-in for the FlutterFire Firestore plugin's PigeonParser (pigeon <-> Firestore values).
package convert

import firestore.QueryResult
import firestore.ServerTimestampBehavior
import firestore.Source
import firestoreplugin.PigeonServerTimestampBehavior
import firestoreplugin.PigeonSource

object Converters {
    @JvmStatic
    fun toSource(source: Any?): Any? =
        when (source as PigeonSource) {
            PigeonSource.SERVER_AND_CACHE -> Source.DEFAULT
            PigeonSource.SERVER -> Source.SERVER
            PigeonSource.CACHE -> Source.CACHE
        }

    @JvmStatic
    fun toServerTimestampBehavior(behavior: Any?): Any? =
        when (behavior as PigeonServerTimestampBehavior?) {
            null, PigeonServerTimestampBehavior.NONE -> ServerTimestampBehavior.NONE
            PigeonServerTimestampBehavior.ESTIMATE -> ServerTimestampBehavior.ESTIMATE
            PigeonServerTimestampBehavior.PREVIOUS -> ServerTimestampBehavior.PREVIOUS
        }

    @JvmStatic
    fun toResult(snapshot: QueryResult, behavior: Any?): Any? {
        behavior as ServerTimestampBehavior
        val changes = snapshot.documents.mapIndexed { index, document ->
            mapOf("type" to "added", "document" to document, "oldIndex" to -1, "newIndex" to index)
        }
        // hasPendingWrites is fixed at false here, while the real parser reads it from the
        // snapshot's metadata.
        val metadata = mapOf("hasPendingWrites" to false, "isFromCache" to (snapshot.source == Source.CACHE))
        return mapOf(
            "documents" to snapshot.documents,
            "documentChanges" to changes,
            "metadata" to metadata,
            "serverTimestampBehavior" to behavior.name,
        )
    }
}
