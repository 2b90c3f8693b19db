// Stand-ins for the webview_flutter_android plugin's pigeon registrar, instance manager, APIs and reply callbacks.
package webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebViewClient
import app.dispatch.TaggedRunnable
import messaging.Codec
import messaging.MessageReply
import transport.Messenger
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

open class ApiRegistrar(@JvmField val messenger: Messenger) {
    fun codec(): Any? = codec.get()

    companion object {
        @JvmField val codec = AtomicReference<Any?>(Codec())
    }
}

class WebViewClientApi(@JvmField val registrar: ApiRegistrar)

open class ClientInstance(@JvmField val api: WebViewClientApi) : WebViewClient()

class JsChannelApi(@JvmField val registrar: ApiRegistrar)

class JsChannel(@JvmField val api: JsChannelApi)

// releaseTask (TaggedRunnable 24) drops collected instances and reposts itself until stopped.
open class InstanceManager(
    registrar: ApiRegistrar,
    @JvmField val handler: Handler = Handler(Looper.getMainLooper()),
    @JvmField val cleanupInterval: Long = 3000L,
) {
    @JvmField var stopped = false
    @JvmField val referenceQueue = ReferenceQueue<Any?>()
    @JvmField val identifiersByReference = HashMap<WeakReference<Any?>, Long>()
    @JvmField val weakInstances = HashMap<Long, WeakReference<Any?>>()
    @JvmField val strongInstances = HashMap<Long, Any?>()
    @JvmField val listener = Listener(registrar)
    @JvmField val releaseTask: Runnable = TaggedRunnable(this, 24)

    init {
        handler.postDelayed(releaseTask, cleanupInterval)
    }

    class Listener(@JvmField val registrar: Any?)
}

class ChannelError(@JvmField val code: String, message: String?, @JvmField val details: Any?) :
    RuntimeException(message)

// Pigeon reply: a list of more than one element is an error, another list success, anything else a
// connection error. Kind 0 logs a failure for identifier [callback]; other kinds call [callback] with the Result.
open class ReplyHandler(@JvmField val kind: Int, @JvmField val callback: Any?) : MessageReply<Any?> {
    override fun reply(reply: Any?) {
        onResult(decode(reply))
    }

    fun onResult(result: Any?) {
        if (kind == 0) {
            if ((result as Result<*>).isFailure) {
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $callback")
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            (callback as (Any?) -> Any?).invoke(result)
        }
    }

    private fun decode(reply: Any?): Result<Unit> =
        if (reply !is List<*>) {
            Result.failure(
                ChannelError("channel-error", "Unable to establish connection on channel: '${channelName()}'.", ""),
            )
        } else if (reply.size > 1) {
            Result.failure(ChannelError(reply[0] as String, reply[1] as String?, reply[2]))
        } else {
            Result.success(Unit)
        }

    private fun channelName(): String {
        val api = "dev.flutter.pigeon.webview_flutter_android."
        // Only these kinds have a channel name of their own here, and any other kind reports the
        // onReceivedHttpError channel, whereas each generated pigeon method names its own channel.
        return when (kind) {
            0 -> api + "PigeonInternalInstanceManager.removeStrongReference"
            2 -> api + "WebViewClient.onFormResubmission"
            3 -> api + "WebViewClient.onReceivedSslError"
            12 -> api + "JavaScriptChannel.postMessage"
            13 -> api + "WebViewClient.onReceivedRequestError"
            else -> api + "WebViewClient.onReceivedHttpError"
        }
    }
}

class ReplyAdapter(callback: Any?, kind: Int) : ReplyHandler(kind, callback)

class ResultListener(@JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? = null
}
