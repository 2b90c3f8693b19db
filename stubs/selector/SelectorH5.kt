// Stand-in for the credential selector controller (Android credentials glue, not served by any reachable registry).
package selector

import credentials.ResultCallback

/** Holds the pending callback of the current credential request. */
open class SelectorController(private val pending: ResultCallback) {
    fun callback(): ResultCallback = pending
}
