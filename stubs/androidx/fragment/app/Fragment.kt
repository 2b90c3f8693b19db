// Stand-in for androidx.fragment.app internals (obfuscated classes).
package androidx.fragment.app

open class B_2 {
    @JvmField
    var menuInvalidations: Int = 0

    fun invalidateMenu() {
        menuInvalidations++
    }
}

interface I_2 {
    fun a(state: Any?)
}
