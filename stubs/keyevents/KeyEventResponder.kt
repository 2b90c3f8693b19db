// Stand-in for Flutter's key-event responder callback.
package keyevents

fun interface KeyEventResponder {
    fun onKeyEventHandled(handled: Boolean)
}
