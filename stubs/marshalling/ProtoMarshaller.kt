// Stand-in for gRPC's ProtoLiteUtils.marshaller: the message type it handles, by default instance.
package marshalling

class ProtoMarshaller(@JvmField val defaultInstance: Any)
