// Stand-in for the gRPC pieces Firestore uses (status, metadata, method type, channel and client call).
package rpc

import firestore.ErrorCode
import firestorecore.GrpcCallProvider
import java.util.BitSet
import java.util.Locale

/** io.grpc.Status: a code, an optional description and cause. */
class CallStatus(
    @JvmField val code: ErrorCode,
    @JvmField val description: String? = null,
    @JvmField val cause: Throwable? = null,
) {
    fun isOk(): Boolean = code == ErrorCode.OK

    override fun toString(): String = "Status{code=$code, description=$description, cause=$cause}"

    companion object {
        @JvmField val OK = CallStatus(ErrorCode.OK)
    }
}

/** The characters allowed in header names. */
object HeaderChars {
    @JvmField val allowed: BitSet = BitSet(128).apply {
        set('-'.code)
        set('_'.code)
        set('.'.code)
        set('0'.code, '9'.code + 1)
        set('a'.code, 'z'.code + 1)
    }
}

/** Metadata.Key: a lower-cased header name and the marshaller that decodes its value. */
class HeaderKey(name: String, @JvmField val marshaller: Any?) {
    @JvmField val name: String = name.lowercase(Locale.ROOT)
}

/** io.grpc.Metadata: header entries in the order they were put. */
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

    /** The last value stored under [key]'s name, decoded by its marshaller, or null. */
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
        /** The ASCII string marshaller. */
        @JvmField val asciiMarshaller: Any = Any()
    }
}

/** io.grpc.MethodDescriptor.MethodType. */
enum class MethodType { UNARY, CLIENT_STREAMING, SERVER_STREAMING, BIDI_STREAMING, UNKNOWN }

/** ClientCall.Listener: what the server sends back on a call. */
abstract class CallListener {
    open fun onHeaders(headers: Headers) {}

    open fun onMessage(message: Any?) {}

    open fun onClose(status: CallStatus, trailers: Headers) {}
}

/** The gRPC channel a [GrpcCallProvider] hands out once initialized. */
class RpcChannel(@JvmField val provider: GrpcCallProvider) {
    fun newCall(method: Any?, callOptions: Any?): ClientCall = ClientCall(provider, method, callOptions)
}

/**
 * One call to the backend. Requests sent on it are recorded by the provider; when the client
 * half-closes, the provider's queued responses are delivered, then the call closes with the
 * provider's status.
 */
class ClientCall(
    @JvmField val provider: GrpcCallProvider,
    @JvmField val method: Any?,
    @JvmField val callOptions: Any?,
) {
    private var listener: CallListener? = null
    @JvmField var requested = 0

    fun start(listener: CallListener, headers: Headers) {
        check(this.listener == null) { "Call already started" }
        this.listener = listener
    }

    fun request(count: Int) {
        requested += count
    }

    fun sendMessage(message: Any?) {
        checkNotNull(listener) { "Call not started" }
        provider.record(message)
    }

    fun halfClose() {
        val target = checkNotNull(listener) { "Call not started" }
        val (messages, status) = provider.nextAnswer()
        target.onHeaders(Headers())
        for (message in messages) target.onMessage(message)
        target.onClose(status, Headers())
    }
}
