// Stand-in for a UI controller torn down on the main thread (not served by any reachable registry).
package ui

import android.os.Handler

open class ScreenController(@JvmField val handler: Handler) {
    @JvmField
    val pending: MutableSet<Any?> = HashSet()

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    /** Resources given to [release], in order. */
    @JvmField
    val released: MutableList<Any> = ArrayList()

    /** Frees one resource (closing it if it can be closed); does nothing for null. */
    fun release(item: Any?) {
        if (item == null) {
            return
        }
        if (item is AutoCloseable) {
            item.close()
        }
        released.add(item)
    }
}
