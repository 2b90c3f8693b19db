// Stand-in for the FlutterFire App Check plugin's token stream handler (not served by any reachable registry).
package appcheckplugin

fun interface EventSink {
    fun success(event: Any?)
}

class TokenStreamHandler(@JvmField val eventSink: EventSink)
