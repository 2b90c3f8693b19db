// Stand-ins for a plugin's result sink and call result.
package callback

class CallResult

interface ResultSink {
    fun deliver(event: Any?)

    fun onResult(result: CallResult)
}
