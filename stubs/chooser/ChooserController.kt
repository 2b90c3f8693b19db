// Stand-in for the credential chooser controller (Android credentials glue).
package chooser

import credentials.ResultCallback

open class ChooserController(private val pending: ResultCallback) {
    fun callback(): ResultCallback = pending
}
