// Stand-in for the Firestore v1 protobuf-lite messages used by aggregation queries.
package proto

// The builder shared by every message: [instance] is the message. No caller changes a message after
// build(), so copyOnWrite() (copy before a change) has nothing to copy.
class ProtoBuilder(@JvmField val instance: Any) {
    fun copyOnWrite() {}

    fun build(): Any = instance
}

class FieldReference {
    var fieldPath: String = ""

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(FieldReference())

        @JvmStatic fun setFieldPath(message: FieldReference, value: String) {
            message.fieldPath = value
        }
    }
}

class CountProto {
    companion object {
        private val DEFAULT = CountProto()

        @JvmStatic fun defaultInstance(): CountProto = DEFAULT
    }
}

class SumProto {
    var field: FieldReference? = null

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(SumProto())

        @JvmStatic fun setField(message: SumProto, value: FieldReference) {
            message.field = value
        }
    }
}

class AverageProto {
    var field: FieldReference? = null

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AverageProto())

        @JvmStatic fun setField(message: AverageProto, value: FieldReference) {
            message.field = value
        }
    }
}

/**
 * Here count, sum and avg are separate fields, so setting one keeps the others, while in the v1
 * proto they form one oneof.
 */
class AggregationProto {
    var count: CountProto? = null
    var sum: SumProto? = null
    var avg: AverageProto? = null
    var alias: String = ""

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AggregationProto())

        @JvmStatic fun setCount(message: AggregationProto, value: CountProto) {
            message.count = value
        }

        @JvmStatic fun setSum(message: AggregationProto, value: SumProto) {
            message.sum = value
        }

        @JvmStatic fun setAvg(message: AggregationProto, value: AverageProto) {
            message.avg = value
        }

        @JvmStatic fun setAlias(message: AggregationProto, value: String) {
            message.alias = value
        }
    }
}

class AggregationQuery {
    var structuredQuery: Any? = null
    val aggregations: MutableList<AggregationProto> = ArrayList()

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AggregationQuery())

        @JvmStatic fun setStructuredQuery(message: AggregationQuery, value: Any?) {
            message.structuredQuery = value
        }

        @JvmStatic fun addAllAggregations(message: AggregationQuery, values: Iterable<*>) {
            for (value in values) message.aggregations.add(value as AggregationProto)
        }
    }
}

class AggregationRequest {
    var parent: String = ""
    var structuredAggregationQuery: AggregationQuery? = null

    companion object {
        private val DEFAULT = AggregationRequest()

        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AggregationRequest())

        @JvmStatic fun defaultInstance(): AggregationRequest = DEFAULT

        @JvmStatic fun setParent(message: AggregationRequest, value: String) {
            message.parent = value
        }

        @JvmStatic fun setStructuredAggregationQuery(message: AggregationRequest, value: AggregationQuery) {
            message.structuredAggregationQuery = value
        }
    }
}

/** aggregateFields: server alias -> value. */
class AggregationResponse(aggregateFields: Map<String, Any?> = emptyMap()) {
    /**
     * Here the fields sit directly on the response, while in the v1 API they are under
     * result.aggregateFields of RunAggregationQueryResponse.
     */
    val aggregateFields: Map<String, Any?> = LinkedHashMap(aggregateFields)

    companion object {
        private val DEFAULT = AggregationResponse()

        @JvmStatic fun defaultInstance(): AggregationResponse = DEFAULT
    }
}

/** FirestoreGrpc. */
object FirestoreService {
    /**
     * This stays null until something assigns it, while FirestoreGrpc builds this descriptor
     * lazily in getRunAggregationQueryMethod().
     */
    @JvmField @Volatile var runAggregationQueryMethod: rpc.MethodDescriptor? = null
}
