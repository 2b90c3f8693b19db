// Stand-in for Flutter's key-event responder callback (not served by any reachable registry).
package keyevents

fun interface KeyEventResponder {
    fun onKeyEventHandled(handled: Boolean)
}
