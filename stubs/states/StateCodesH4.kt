// Stand-in for Firestore's online-state code comparison.
package states

object StateCodes {
    /** True when the tracked state code equals [code] (2 = ONLINE, 3 = OFFLINE). */
    @JvmStatic
    fun matches(state: Int, code: Int): Boolean = state == code
}
