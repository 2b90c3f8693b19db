// Stand-in for the Flutter engine's binary messenger (BinaryMessenger / DartExecutor).
package transport

import messaging.MessageReply
import methodchannel.ChannelMessageHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Records each (channel, message). With no ChannelMessageHandler on the channel the reply gets null,
// as when nobody listens on the Dart side.
open class Messenger {
    @JvmField val sent: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()
    private val handlers = ConcurrentHashMap<String, Any>()

    fun send(channel: String, message: Any?, reply: MessageReply<Any?>?) {
        sent.add(channel to message)
        // Delivers to handlers set here; Flutter's messenger sends to Dart instead.
        val handler = handlers[channel]
        if (handler is ChannelMessageHandler<*>) {
            @Suppress("UNCHECKED_CAST")
            (handler as ChannelMessageHandler<Any?>).onMessage(message, reply ?: MessageReply { })
        } else {
            reply?.reply(null)
        }
    }

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    fun handlerFor(channel: String): Any? = handlers[channel]
}
