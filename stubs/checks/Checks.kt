// Stand-in for Firestore's assertion helpers (state checks); shares util.Utils.check.
package checks

import util.Utils

object Checks {
    @JvmStatic
    fun ensureInitialized() {}

    @JvmStatic
    fun checkState(message: String, condition: Boolean) = Utils.check(message, condition)
}
