// Stand-in for gRPC's MethodDescriptor and its builder.
package rpc

import marshalling.ProtoMarshaller

class MethodDescriptor(
    @JvmField val type: MethodType?,
    @JvmField val fullMethodName: String?,
    @JvmField val sampledToLocalTracing: Boolean,
    @JvmField val requestMarshaller: ProtoMarshaller?,
    @JvmField val responseMarshaller: ProtoMarshaller?,
) {
    class Builder {
        @JvmField var type: MethodType? = null
        @JvmField var fullMethodName: String? = null
        @JvmField var sampledToLocalTracing: Boolean = false
        @JvmField var requestMarshaller: ProtoMarshaller? = null
        @JvmField var responseMarshaller: ProtoMarshaller? = null

        /**
         * Accepts null fields; gRPC's MethodDescriptor throws when type, name or either marshaller
         * is missing.
         */
        fun build(): MethodDescriptor = MethodDescriptor(type, fullMethodName, sampledToLocalTracing, requestMarshaller, responseMarshaller)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()

        @JvmStatic
        fun generateFullMethodName(fullServiceName: String, methodName: String): String = "$fullServiceName/$methodName"
    }
}
