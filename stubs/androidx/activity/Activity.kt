// Stand-in for androidx.activity internals (obfuscated classes).
package androidx.activity

open class m_2(@JvmField var b: Runnable? = null)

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
