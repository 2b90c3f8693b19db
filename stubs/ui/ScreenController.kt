// Stand-in for a UI controller torn down on the main thread.
package ui

import android.os.Handler

open class ScreenController(@JvmField val handler: Handler) {
    @JvmField
    val pending: MutableSet<Any?> = HashSet()

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    val released: MutableList<Any> = ArrayList()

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
