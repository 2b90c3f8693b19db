// Stand-in for androidx.activity internals (obfuscated classes; AndroidX is not served by any reachable registry).
package androidx.activity

/** Holds one pending Runnable (the report-fully-drawn executor's runnable). */
open class m_2(@JvmField var b: Runnable? = null)

/** Holds a pending callback that the static accessor runs once. */
open class o_2(@JvmField var pending: Runnable? = null) {
    companion object {
        @JvmStatic
        fun a(p: o_2) {
            val runnable = p.pending
            p.pending = null
            runnable?.run()
        }
    }
}
