// Stand-in for the listeners of FirestoreClient.runAggregateQuery and FirestoreChannel.runRpc.
package com.google.firebase.storage

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestore.ErrorCode
import firestore.FirestoreError
import firestorecore.FirestoreChannel
import proto.AggregationRequest
import rpc.CallListener
import rpc.CallStatus
import rpc.ClientCall
import rpc.Headers

/** Kind 1: hands the result to the caller's task. */
class s_2(kind: Int, private val target: Any?) : OnSuccessListener<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        (target as TaskCompletionSource<Any?>).setResult(result)
    }
}

/** Kind 1: fails the caller's task. */
class t_2(kind: Int, private val target: Any?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        (target as TaskCompletionSource<*>).setException(e)
    }
}

/** Starts the created call, sends [request] and settles [responses] from the first message or the close. */
class v_2(
    private val channel: FirestoreChannel,
    private val responses: TaskCompletionSource<Any?>,
    private val request: AggregationRequest,
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) {
            responses.trySetException(task.exception!!)
            return
        }
        val call = task.result as ClientCall
        call.start(object : CallListener() {
            override fun onMessage(message: Any?) {
                responses.trySetResult(message)
            }

            override fun onClose(status: CallStatus, trailers: Headers) {
                if (status.isOk()) {
                    responses.trySetException(
                        FirestoreError("Received onClose with status OK, but no message.", ErrorCode.INTERNAL))
                } else {
                    if (status.code == ErrorCode.UNAUTHENTICATED) channel.invalidateToken()
                    responses.trySetException(FirestoreError(status.description ?: status.code.name, status.code))
                }
            }
        }, Headers())
        call.request(1)
        call.sendMessage(request)
        call.halfClose()
    }
}
