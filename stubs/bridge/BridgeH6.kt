// Stand-ins for a Flutter plugin's message channel / connectivity holder, plugin registry and pigeon reply.
package bridge

import channels.MessageSink
import messaging.MessageChannel
import webview.ReplyAdapter

/**
 * Two roles: with (messenger, name, codec, taskQueue) it is a message channel (sends through
 * messaging.MessageChannel); with (first, second) it holds the connectivity monitor's Context
 * (first) and ConnectivityManager (second).
 */
class ChannelBridge {
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    private var channel: MessageChannel? = null

    constructor(messenger: MessageSink, name: String, codec: Any?, taskQueue: Any?) {
        channel = MessageChannel(messenger, name, codec, taskQueue)
    }

    constructor(first: Any?, second: Any?) {
        this.first = first
        this.second = second
    }

    fun send(message: Any?, reply: ReplyAdapter?) {
        checkNotNull(channel) { "not a message channel" }.send(message, reply)
    }
}

class RegistryPlugin {
    @JvmField var disposed = false

    fun dispose() {
        disposed = true
    }

    companion object {
        @JvmField val instances: MutableMap<String, Any?> = HashMap()
    }
}

/** The answer to one host call: complete with a value or fail with an error. */
interface Reply {
    fun complete(result: Any?)

    fun fail(error: Throwable)
}
