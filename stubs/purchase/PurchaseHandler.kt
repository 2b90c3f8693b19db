// Stand-in for a billing plugin's purchase handler: it only passes on what it is given (no purchase is ever made; unpaid).
package purchase

import callback.ResultSink

class PurchaseHandler(private val sink: ResultSink) {
    fun callback(): ResultSink = sink
}
