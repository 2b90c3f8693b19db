// Stand-in for Firestore's core/remote wire classes (query, datastore, channel, call provider, serializer).
package firestorecore

import async.TaskQueue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestoremodel.SnapshotVersion
import rpc.CallStatus
import rpc.RpcChannel

/** core.Query: a collection path with filters, explicit order-bys and a limit. */
class CoreQuery(
    @JvmField val path: String,
    @JvmField val filters: List<*> = emptyList<Any?>(),
    @JvmField val orderBy: List<*> = emptyList<Any?>(),
    @JvmField val limit: Long = -1,
) {
    /** The Target built from this query, memoized by the caller. */
    @JvmField var memoizedTarget: Any? = null

    fun toTarget(orderBy: List<*>): Any = Target(path, filters, orderBy, limit)

    data class Target(val path: String, val filters: List<*>, val orderBy: List<*>, val limit: Long)
}

/** Target.QueryTarget proto: the parent resource name and the StructuredQuery. */
class QueryTarget(private val parent: String, private val structuredQuery: Map<String, Any?>) {
    fun parent(): String = parent

    fun structuredQuery(): Any? = structuredQuery
}

/** RemoteSerializer for one database ("projects/{p}/databases/{d}"). */
class RemoteSerializer(@JvmField val projectId: String, @JvmField val databaseId: String) {
    fun encodeQueryTarget(target: Any?): QueryTarget {
        val query = target as CoreQuery.Target
        val segments = query.path.split('/').filter { it.isNotEmpty() }
        val documents = "projects/$projectId/databases/$databaseId/documents"
        val parent = if (segments.size > 1) documents + "/" + segments.dropLast(1).joinToString("/") else documents
        val structured = LinkedHashMap<String, Any?>()
        structured["from"] = segments.lastOrNull() ?: ""
        structured["where"] = query.filters
        structured["orderBy"] = query.orderBy
        if (query.limit >= 0) structured["limit"] = query.limit
        return QueryTarget(parent, structured)
    }
}

/**
 * The backend as seen by the client: each call records the requests sent on it and is
 * answered with the next response messages and close status the run gave [answer]. A call
 * with no answer queued closes OK without a message.
 */
class GrpcCallProvider(@JvmField val queue: TaskQueue, @JvmField val callOptions: Any? = null) {
    @JvmField val channel = RpcChannel(this)
    val channelTask: Task<*> = Tasks.forResult(channel)

    /** Every request message sent to the backend, in order. */
    @JvmField val requests = ArrayList<Any?>()
    private val answers = ArrayDeque<Pair<List<Any?>, CallStatus>>()

    fun answer(messages: List<Any?>, status: CallStatus = CallStatus.OK) {
        synchronized(this) { answers.addLast(Pair(ArrayList(messages), status)) }
    }

    fun record(request: Any?) {
        synchronized(this) { requests.add(request) }
    }

    fun nextAnswer(): Pair<List<Any?>, CallStatus> =
        synchronized(this) { answers.removeFirstOrNull() ?: Pair(emptyList(), CallStatus.OK) }
}

/** FirestoreChannel: the call provider plus the queue calls are started on. */
class FirestoreChannel(@JvmField val callProvider: GrpcCallProvider, @JvmField val asyncQueue: TaskQueue) {
    /** How many times the auth/App Check tokens were invalidated. */
    @JvmField @Volatile var tokenInvalidations = 0

    fun invalidateToken() {
        synchronized(this) { tokenInvalidations++ }
    }
}

/** Datastore: serializer, channel and the worker queue responses are handled on. */
class Datastore(
    @JvmField val serializer: RemoteSerializer,
    @JvmField val channel: FirestoreChannel,
    @JvmField val workerQueue: TaskQueue,
)

/** core.Transaction: the version of each document seen at its first read. */
class FirestoreTransaction {
    @JvmField val readVersions = HashMap<Any?, SnapshotVersion>()
}

/** A query's view snapshot; passed through unchanged. */
class ViewSnapshot(@JvmField val query: Any?, @JvmField val documents: List<*>, @JvmField val isFromCache: Boolean)
