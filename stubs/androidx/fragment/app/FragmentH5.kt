// Stand-in for androidx.fragment.app internals (obfuscated classes; AndroidX is not served by any reachable registry).
package androidx.fragment.app

/** Menu host: records each request to rebuild the options menu. */
open class B_2 {
    @JvmField
    var menuInvalidations: Int = 0

    fun invalidateMenu() {
        menuInvalidations++
    }
}

/** Fragment-state callback. */
interface I_2 {
    fun a(state: Any?)
}
