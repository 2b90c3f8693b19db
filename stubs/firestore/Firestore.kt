// Stand-in for the Cloud Firestore SDK's public types (exception and codes, queries, aggregate fields).
package firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** FirebaseFirestoreException.Code. */
enum class ErrorCode {
    OK, CANCELLED, UNKNOWN, DEADLINE_EXCEEDED, ALREADY_EXISTS, RESOURCE_EXHAUSTED, FAILED_PRECONDITION,
    ABORTED, INTERNAL, UNAVAILABLE, UNAUTHENTICATED
}

/** Also used as app.dispatch2.StoreException and firestoreapi.AbortedException. */
open class FirestoreError(message: String, @JvmField val code: ErrorCode) : Exception(message)

enum class Source { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

/** An aggregate field the caller asks for; [alias] is the key of its value in the result. */
abstract class AggregationSpec(@JvmField val alias: String, private val path: String) {
    fun fieldPath(): String = path
}

class CountAggregate(alias: String = "count") : AggregationSpec(alias, "")

class SumAggregate(fieldPath: String, alias: String = "sum_$fieldPath") : AggregationSpec(alias, fieldPath)

class AverageAggregate(fieldPath: String, alias: String = "average_$fieldPath") :
    AggregationSpec(alias, fieldPath)

open class AggregateFieldList : ArrayList<AggregationSpec>()

/** A query snapshot: the documents the query matched and the source they were read from. */
class QueryResult(
    @JvmField val documents: List<Map<String, Any?>>,
    @JvmField val source: Source,
)

/** A query whose matching documents are given when it is made; [get] records the source asked. */
class FirestoreQuery(@JvmField val name: String, documents: List<Map<String, Any?>>) {
    @JvmField val documents: List<Map<String, Any?>> = ArrayList(documents)
    @JvmField val requestedSources = ArrayList<Source>()

    fun get(source: Any?): Task<QueryResult> {
        source as Source
        synchronized(requestedSources) { requestedSources.add(source) }
        return Tasks.forResult(QueryResult(documents, source))
    }
}
