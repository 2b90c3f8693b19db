// Stand-in for a plugin's session handler.
package session

import callback.ResultSink

class SessionHandler(private val sink: ResultSink) {
    fun callback(): ResultSink = sink
}
