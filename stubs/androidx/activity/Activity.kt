// Stand-in for androidx.activity internals (the fully-drawn report executor and an obfuscated class).
package androidx.activity

open class ReportFullyDrawnExecutorImpl(@JvmField var currentRunnable: Runnable? = null)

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
