// Stand-in for the Cloud Firestore SDK's public types (exception and codes, queries, aggregate fields).
package firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Firestore status codes (FirebaseFirestoreException.Code). */
enum class ErrorCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
    PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
    UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
}

/**
 * The one Firestore exception carrying a code. Also used under the names
 * app.dispatch2.StoreException and firestoreapi.AbortedException.
 */
open class FirestoreError(message: String, @JvmField val code: ErrorCode) : Exception(message)

/** Where a read is served from (Source). */
enum class Source { DEFAULT, SERVER, CACHE }

/** How unresolved server timestamps read (DocumentSnapshot.ServerTimestampBehavior). */
enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

/** An aggregate field the caller asks for; [alias] is the key of its value in the result. */
abstract class AggregationSpec(@JvmField val alias: String, private val path: String) {
    fun fieldPath(): String = path
}

class CountAggregate(alias: String = "count") : AggregationSpec(alias, "")

class SumAggregate(fieldPath: String, alias: String = "sum_$fieldPath") : AggregationSpec(alias, fieldPath)

class AverageAggregate(fieldPath: String, alias: String = "average_$fieldPath") :
    AggregationSpec(alias, fieldPath)

/** The caller's list of aggregate fields, in order. */
open class AggregateFieldList : ArrayList<AggregationSpec> {
    constructor() : super()
    constructor(c: Collection<AggregationSpec>) : super(c)
}

/** A query snapshot: the documents the query matched and the source they were read from. */
class QueryResult(
    @JvmField val query: FirestoreQuery,
    @JvmField val documents: List<Map<String, Any?>>,
    @JvmField val source: Source,
)

/**
 * A query whose matching documents are given when it is made. [get] records the source it
 * was asked with and answers from those documents.
 */
class FirestoreQuery(@JvmField val name: String, documents: List<Map<String, Any?>>) {
    @JvmField val documents: List<Map<String, Any?>> = ArrayList(documents)
    @JvmField val requestedSources = ArrayList<Source>()

    fun get(source: Any?): Task<QueryResult> {
        source as Source
        synchronized(requestedSources) { requestedSources.add(source) }
        return Tasks.forResult(QueryResult(this, documents, source))
    }
}
