// Stand-ins for Flutter's BinaryMessenger, MethodChannel and StandardMethodCodec (joined with messaging/transport).
package channels

typealias MessageSink = transport.Messenger

typealias PlatformChannel = messaging.MessageChannel

class StandardCodec private constructor() : messaging.Codec() {
    companion object {
        @JvmField val INSTANCE = StandardCodec()
    }
}
