// Stand-ins for Flutter's BasicMessageChannel, message codec, reply, event sink and main-thread MethodChannel.Result wrapper.
package messaging

import android.os.Handler
import android.os.Looper
import app.dispatch.TaggedRunnable
import app.dispatch.TaskRunnable
import app.source.PlatformCallTask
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

// Answers on the main thread: each call posts the app's forwarding task with this wrapper as its target.
open class MethodResult(@JvmField val target: ChannelResult) : ChannelResult {
    val delegate: ChannelResult get() = target
    val inner: ChannelResult get() = target

    private val handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post(TaskRunnable(6, this, result))
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        handler.post(PlatformCallTask(this, errorCode, errorMessage, errorDetails, 2))
    }

    override fun notImplemented() {
        handler.post(TaggedRunnable(this, 5))
    }
}
