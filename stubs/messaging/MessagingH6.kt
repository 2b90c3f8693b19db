// Stand-ins for Flutter's BasicMessageChannel, message codec, reply, event sink and MethodChannel.Result.
package messaging

import methodchannel.ChannelCall
import methodchannel.ChannelResult
import transport.Messenger

// The stand-in channels pass messages as objects, so the codec encodes nothing.
open class Codec

fun interface MessageReply<T> {
    fun reply(reply: T)
}

interface EventEmitter {
    fun emit(event: Any?)
}

open class MessageChannel(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: Any? = null,
    @JvmField val taskQueue: Any? = null,
) {
    fun send(message: Any?, callback: MessageReply<Any?>?) {
        messenger.send(name, message, callback)
    }

    fun invoke(method: String, arguments: Any?, callback: MessageReply<Any?>?) {
        send(ChannelCall(method, arguments), callback)
    }

    fun setHandler(handler: Any?) {
        messenger.setMessageHandler(name, handler)
    }
}

open class MethodResult(@JvmField val target: ChannelResult) : ChannelResult {
    val delegate: ChannelResult get() = target
    val inner: ChannelResult get() = target

    override fun success(result: Any?) {
        target.success(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        target.error(errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() {
        target.notImplemented()
    }
}
