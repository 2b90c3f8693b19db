// Stand-in for Firestore's online-state code comparison.
package states

object StateCodes {
    @JvmStatic
    fun matches(state: Int, code: Int): Boolean = state == code
}
