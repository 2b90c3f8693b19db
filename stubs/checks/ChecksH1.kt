// Stand-in for Firestore's assertion helpers (state checks); shares util.Utils.check.
package checks

import util.Utils

object Checks {
    /** The static registry state is initialized when its class loads, so there is nothing left to set up. */
    @JvmStatic
    fun ensureInitialized() {}

    @JvmStatic
    fun checkState(message: String, condition: Boolean) = Utils.check(message, condition)
}
