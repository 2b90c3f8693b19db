// Stand-in for the view that receives committed content (androidx.core receive-content host).
package widget

open class Host {
    fun interface ReceiveContentListener {
        fun onReceiveContent(host: Host, payload: Any): Any?
    }

    @JvmField
    var receiveContentListener: ReceiveContentListener? = null

    open fun onReceiveContent(payload: Any): Any? = payload
}
