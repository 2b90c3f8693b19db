// Stand-in for Firestore's core/remote wire classes (query, datastore, channel, call provider, serializer).
package firestorecore

import async.TaskQueue
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestoremodel.SnapshotVersion
import rpc.CallStatus
import rpc.RpcChannel

/** core.Query. */
class CoreQuery(
    @JvmField val path: String,
    @JvmField val filters: List<*> = emptyList<Any?>(),
    @JvmField val orderBy: List<*> = emptyList<Any?>(),
    @JvmField val limit: Long = -1,
) {
    @JvmField var memoizedTarget: Any? = null

    fun toTarget(orderBy: List<*>): Any = Target(path, filters, orderBy, limit)

    data class Target(val path: String, val filters: List<*>, val orderBy: List<*>, val limit: Long)
}

/** Target.QueryTarget proto. */
class QueryTarget(private val parent: String, private val structuredQuery: Map<String, Any?>) {
    fun parent(): String = parent

    fun structuredQuery(): Any? = structuredQuery
}

class RemoteSerializer(@JvmField val projectId: String, @JvmField val databaseId: String) {
    fun encodeQueryTarget(target: Any?): QueryTarget {
        val query = target as CoreQuery.Target
        // As in the real serializer, "rooms/abc/messages" gives a parent ending in
        // documents/rooms/abc and from "messages"; filters and orderBy go in unencoded.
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

// The backend: records every request sent on a call and answers each call with the next
// messages and status given to [answer]; with none queued, a call closes OK without a message.
class GrpcCallProvider(@JvmField val queue: TaskQueue, @JvmField val callOptions: Any? = null) {
    /**
     * Already complete in this stub; the real provider builds its gRPC channel on a background
     * executor.
     */
    val channelTask: Task<*> = Tasks.forResult(RpcChannel(this))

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

class FirestoreChannel(@JvmField val callProvider: GrpcCallProvider, @JvmField val asyncQueue: TaskQueue) {
    @JvmField @Volatile var tokenInvalidations = 0

    fun invalidateToken() {
        // This stub only counts the calls; the real channel tells its credential providers to drop
        // their tokens.
        synchronized(this) { tokenInvalidations++ }
    }
}

class Datastore(
    @JvmField val serializer: RemoteSerializer,
    @JvmField val channel: FirestoreChannel,
    @JvmField val workerQueue: TaskQueue,
)

/** core.Transaction. */
class FirestoreTransaction {
    @JvmField val readVersions = HashMap<Any?, SnapshotVersion>()
}

/** A query's view snapshot; passed through unchanged. */
class ViewSnapshot(@JvmField val query: Any?)
