// Stand-in for the credential selector controller (Android credentials glue).
package selector

import credentials.ResultCallback

open class SelectorController(private val pending: ResultCallback) {
    fun callback(): ResultCallback = pending
}
