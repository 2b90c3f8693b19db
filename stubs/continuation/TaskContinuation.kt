// Stand-in for Firestore's continuations on gRPC tasks (create the client call; map aggregation responses).
package continuation

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestore.ErrorCode
import firestore.FirestoreError
import firestorecore.Datastore
import firestorecore.GrpcCallProvider
import proto.AggregationResponse
import rpc.RpcChannel
import util.Utils

class TaskContinuation(private val kind: Int, private val target: Any?, private val arg: Any?) :
    Continuation<Any?, Any?> {

    override fun then(task: Task<Any?>): Any? =
        when (kind) {
            16 -> {
                // GrpcCallProvider.createClientCall: a new call for method `arg` on the channel.
                val provider = target as GrpcCallProvider
                val channel = task.result as RpcChannel
                Tasks.forResult(channel.newCall(arg, provider.callOptions))
            }
            else -> {
                // Datastore.runAggregateQuery: map server aliases back to the caller's aliases.
                val datastore = target as Datastore
                if (!task.isSuccessful) {
                    val e = task.exception!!
                    if (e is FirestoreError && e.code == ErrorCode.UNAUTHENTICATED) {
                        datastore.channel.invalidateToken()
                    }
                    throw e
                }
                val aliases = arg as Map<*, *>
                val response = task.result as AggregationResponse
                val mapped = HashMap<String, Any?>()
                for ((serverAlias, value) in response.aggregateFields) {
                    Utils.check("$serverAlias not present in aliasMap", aliases.containsKey(serverAlias))
                    mapped[aliases[serverAlias] as String] = value
                }
                mapped
            }
        }
}
