// Stand-in for the Flutter engine's binary messenger (BinaryMessenger / DartExecutor).
package transport

import messaging.MessageReply
import methodchannel.ChannelMessageHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records every message sent through it as (channel name, message) and keeps the handlers set on
 * it by channel name. A message sent to a channel that has a ChannelMessageHandler is handed to
 * it, and its answer reaches the sender's reply; with no such handler the reply gets null, as
 * when nobody listens on the Dart side. Messages are passed as objects (the codecs are stand-ins).
 */
open class Messenger {
    @JvmField val sent: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()
    private val handlers = ConcurrentHashMap<String, Any>()

    fun send(channel: String, message: Any?, reply: MessageReply<Any?>?) {
        sent.add(channel to message)
        val handler = handlers[channel]
        if (handler is ChannelMessageHandler<*>) {
            @Suppress("UNCHECKED_CAST")
            (handler as ChannelMessageHandler<Any?>).onMessage(message, reply ?: MessageReply { })
        } else {
            reply?.reply(null)
        }
    }

    /** Sets the handler for [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    fun handlerFor(channel: String): Any? = handlers[channel]
}
