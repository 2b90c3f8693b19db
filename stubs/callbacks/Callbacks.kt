// Stand-ins for plugin callback interfaces; ReplyCallback is one class with webview.ReplyHandler.
package callbacks

fun interface FinishCallback {
    fun invoke()
}

typealias ReplyCallback = webview.ReplyHandler

interface StateCallback
