// Stand-in for the FlutterFire App Check plugin's token stream handler (not served by any reachable registry).
package appcheckplugin

fun interface EventSink {
    fun success(event: Any?)
}

/** The EventChannel stream handler; [eventSink] is the sink it was given when the stream was listened to. */
class TokenStreamHandler(@JvmField val eventSink: EventSink)
