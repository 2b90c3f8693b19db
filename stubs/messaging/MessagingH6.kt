// Stand-ins for Flutter's BasicMessageChannel, message codec, reply, event sink and MethodChannel.Result.
package messaging

import methodchannel.ChannelCall
import methodchannel.ChannelResult
import transport.Messenger

/** A message codec. The stand-in channels pass messages as objects, so it encodes nothing. */
open class Codec

fun interface MessageReply<T> {
    fun reply(reply: T)
}

interface EventEmitter {
    fun emit(event: Any?)
}

/**
 * One named channel on a messenger. `send` sends a message on the channel and hands the answer
 * to the callback; `setHandler` registers the handler of incoming messages or method calls under
 * the channel name on the messenger (null unregisters).
 */
open class MessageChannel(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: Any? = null,
    @JvmField val taskQueue: Any? = null,
) {
    fun send(message: Any?, callback: MessageReply<Any?>?) {
        messenger.send(name, message, callback)
    }

    /** Sends a method call on this channel. */
    fun invoke(method: String, arguments: Any?, callback: MessageReply<Any?>?) {
        send(ChannelCall(method, arguments), callback)
    }

    fun setHandler(handler: Any?) {
        messenger.setMessageHandler(name, handler)
    }
}

/** A method-call result that forwards each outcome to the result it wraps. */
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
