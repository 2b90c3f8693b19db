// Stand-in for gRPC's MethodDescriptor (under the obfuscated name L_2) and its builder.
package com.google.android.gms.common.api.internal

import marshalling.ProtoMarshaller
import rpc.MethodType

class L_2(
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

        fun build(): L_2 = L_2(type, fullMethodName, sampledToLocalTracing, requestMarshaller, responseMarshaller)
    }

    companion object {
        @JvmStatic
        fun c(): Builder = Builder()

        @JvmStatic
        fun b(fullServiceName: String, methodName: String): String = "$fullServiceName/$methodName"
    }
}
