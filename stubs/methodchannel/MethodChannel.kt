// Stand-ins for Flutter's MethodCall, MethodChannel.Result and the channel handler/reply interfaces.
package methodchannel

import messaging.MessageReply

class ChannelCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Non-Map arguments give null; Flutter's MethodCall reads JSONObject and throws otherwise.
     */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

interface ChannelResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

fun interface ChannelMethodHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

fun interface ChannelMessageHandler<T> {
    fun onMessage(message: T, reply: MessageReply<T>)
}

fun interface ResultSink<T> {
    fun reply(message: T)
}
