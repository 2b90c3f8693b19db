// Stand-in for the view that receives committed content (androidx.core receive-content host; not served by any reachable registry).
package widget

open class Host {
    /** Offered the content first; returns the part it did not consume, or null. */
    fun interface ReceiveContentListener {
        fun onReceiveContent(host: Host, payload: Any): Any?
    }

    @JvmField
    var receiveContentListener: ReceiveContentListener? = null

    /** Default handling of a plain view: nothing is consumed. */
    open fun onReceiveContent(payload: Any): Any? = payload
}
