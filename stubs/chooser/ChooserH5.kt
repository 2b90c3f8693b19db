// Stand-in for the credential chooser controller (Android credentials glue, not served by any reachable registry).
package chooser

import credentials.ResultCallback

/** Holds the pending callback of the current credential request. */
open class ChooserController(private val pending: ResultCallback) {
    fun callback(): ResultCallback = pending
}
