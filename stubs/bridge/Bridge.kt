// Stand-ins for a Flutter plugin's message channel / connectivity holder, plugin registry and pigeon reply.
package bridge

import channels.MessageSink
import messaging.MessageChannel
import webview.ReplyAdapter

// Two roles: a message channel (4 args), or the connectivity monitor's Context and ConnectivityManager (2 args).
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
        channel!!.send(message, reply)
    }
}

class RegistryPlugin {
    @JvmField var disposed = false

    /** When set, dispose() throws it instead of disposing. */
    @JvmField var disposeFailure: Exception? = null

    fun dispose() {
        disposeFailure?.let { throw it }
        disposed = true
    }

    companion object {
        @JvmField val instances: MutableMap<String, Any?> = HashMap()
    }
}

interface Reply {
    fun complete(result: Any?)

    fun fail(error: Throwable)
}
