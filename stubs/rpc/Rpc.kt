// Stand-in for the gRPC pieces Firestore uses (status, metadata, method type, channel and client call).
package rpc

import firestore.ErrorCode
import firestorecore.GrpcCallProvider
import java.util.Locale

class CallStatus(@JvmField val code: ErrorCode, @JvmField val description: String? = null) {
    fun isOk(): Boolean = code == ErrorCode.OK

    override fun toString(): String = "Status{code=$code, description=$description}"

    companion object {
        @JvmField val OK = CallStatus(ErrorCode.OK)
    }
}

/** Metadata.Key. */
class HeaderKey(name: String, @JvmField val marshaller: Any?) {
    /**
     * Lowercases without validating; gRPC's Metadata.Key rejects names with characters outside its
     * allowed set.
     */
    @JvmField val name: String = name.lowercase(Locale.ROOT)
}

/** io.grpc.Metadata. */
class Headers {
    private val names = ArrayList<ByteArray>()
    private val values = ArrayList<ByteArray>()

    val size: Int
        get() = names.size

    fun name(index: Int): ByteArray = names[index]

    fun put(key: HeaderKey, value: String) {
        names.add(key.name.toByteArray(Charsets.US_ASCII))
        values.add(value.toByteArray(Charsets.US_ASCII))
    }

    fun get(key: HeaderKey): Any? {
        val wanted = key.name.toByteArray(Charsets.US_ASCII)
        for (i in names.indices.reversed()) {
            if (names[i].contentEquals(wanted)) {
                val raw = values[i]
                return if (key.marshaller === asciiMarshaller) String(raw, Charsets.US_ASCII) else raw
            }
        }
        return null
    }

    companion object {
        @JvmField val asciiMarshaller: Any = Any()
    }
}

enum class MethodType { SERVER_STREAMING }

abstract class CallListener {
    open fun onMessage(message: Any?) {}

    open fun onClose(status: CallStatus, trailers: Headers) {}
}

class RpcChannel(@JvmField val provider: GrpcCallProvider) {
    fun newCall(method: Any?, callOptions: Any?): ClientCall = ClientCall(provider, method, callOptions)
}

// One call to the backend: requests sent are recorded by the provider; on half-close the
// provider's next answer is delivered (its messages, then the close status).
class ClientCall(
    @JvmField val provider: GrpcCallProvider,
    @JvmField val method: Any?,
    @JvmField val callOptions: Any?,
) {
    private var listener: CallListener? = null

    fun start(listener: CallListener, headers: Headers) {
        this.listener = listener
    }

    /**
     * Ignored, so halfClose delivers every message; gRPC delivers only as many as requested.
     */
    fun request(count: Int) {}

    fun sendMessage(message: Any?) {
        provider.record(message)
    }

    fun halfClose() {
        // Delivers on the calling thread, unlike gRPC, which calls the listener asynchronously.
        val target = listener!!
        val (messages, status) = provider.nextAnswer()
        for (message in messages) target.onMessage(message)
        target.onClose(status, Headers())
    }
}
