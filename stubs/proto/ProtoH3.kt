// Stand-in for the Firestore v1 protobuf-lite messages used by aggregation queries.
package proto

import com.google.android.gms.common.api.internal.L_2

/** Common base of the messages: a built message is never changed by a setter again. */
abstract class ProtoMessage {
    @JvmField var built: Boolean = false

    abstract fun copy(): ProtoMessage
}

/** The builder shared by every message: [e] copies a built message before a change, [b] builds. */
class ProtoBuilder(@JvmField var b: ProtoMessage) {
    fun e() {
        if (b.built) b = b.copy()
    }

    fun b(): ProtoMessage {
        b.built = true
        return b
    }
}

/** StructuredQuery.FieldReference. */
class FieldReference : ProtoMessage() {
    var fieldPath: String = ""

    override fun copy(): ProtoMessage = FieldReference().also { it.fieldPath = fieldPath }

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(FieldReference())

        @JvmStatic fun setFieldPath(message: FieldReference, value: String) {
            message.fieldPath = value
        }
    }
}

/** Aggregation.Count. */
class CountProto : ProtoMessage() {
    override fun copy(): ProtoMessage = CountProto()

    companion object {
        private val DEFAULT = CountProto().also { it.built = true }

        @JvmStatic fun defaultInstance(): CountProto = DEFAULT
    }
}

/** Aggregation.Sum. */
class SumProto : ProtoMessage() {
    var field: FieldReference? = null

    override fun copy(): ProtoMessage = SumProto().also { it.field = field }

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(SumProto())

        @JvmStatic fun setField(message: SumProto, value: FieldReference) {
            message.field = value
        }
    }
}

/** Aggregation.Avg. */
class AverageProto : ProtoMessage() {
    var field: FieldReference? = null

    override fun copy(): ProtoMessage = AverageProto().also { it.field = field }

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AverageProto())

        @JvmStatic fun setField(message: AverageProto, value: FieldReference) {
            message.field = value
        }
    }
}

/** StructuredAggregationQuery.Aggregation: one of count, sum or avg, plus its alias. */
class AggregationProto : ProtoMessage() {
    var count: CountProto? = null
    var sum: SumProto? = null
    var avg: AverageProto? = null
    var alias: String = ""

    override fun copy(): ProtoMessage =
        AggregationProto().also {
            it.count = count
            it.sum = sum
            it.avg = avg
            it.alias = alias
        }

    companion object {
        @JvmStatic fun newBuilder(): ProtoBuilder = ProtoBuilder(AggregationProto())

        @JvmStatic fun setCount(message: AggregationProto, value: CountProto) {
            message.count = value
            message.sum = null
            message.avg = null
        }

        @JvmStatic fun setSum(message: AggregationProto, value: SumProto) {
            message.count = null
            message.sum = value
            message.avg = null
        }

        @JvmStatic fun setAvg(message: AggregationProto, value: AverageProto) {
            message.count = null
            message.sum = null
            message.avg = value
        }

        @JvmStatic fun setAlias(message: AggregationProto, value: String) {
            message.alias = value
        }
    }
}

/** StructuredAggregationQuery: the encoded StructuredQuery and the aggregations. */
class AggregationQuery : ProtoMessage() {
    var structuredQuery: Any? = null
    val aggregations: MutableList<AggregationProto> = ArrayList()

    override fun copy(): ProtoMessage =
        AggregationQuery().also {
            it.structuredQuery = structuredQuery
            it.aggregations.addAll(aggregations)
        }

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

/** RunAggregationQueryRequest. */
class AggregationRequest : ProtoMessage() {
    var parent: String = ""
    var structuredAggregationQuery: AggregationQuery? = null

    override fun copy(): ProtoMessage =
        AggregationRequest().also {
            it.parent = parent
            it.structuredAggregationQuery = structuredAggregationQuery
        }

    companion object {
        private val DEFAULT = AggregationRequest().also { it.built = true }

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

/** RunAggregationQueryResponse: the result's aggregate fields (server alias -> value). */
class AggregationResponse(aggregateFields: Map<String, Any?> = emptyMap()) : ProtoMessage() {
    val aggregateFields: Map<String, Any?> = LinkedHashMap(aggregateFields)

    override fun copy(): ProtoMessage = AggregationResponse(aggregateFields)

    companion object {
        private val DEFAULT = AggregationResponse().also { it.built = true }

        @JvmStatic fun defaultInstance(): AggregationResponse = DEFAULT
    }
}

/** FirestoreGrpc: the cached RunAggregationQuery method descriptor. */
object FirestoreService {
    @JvmField @Volatile var runAggregationQueryMethod: L_2? = null
}
