// Stand-in for connectivity_plus's connectivity broadcast receiver (not served by any reachable registry).
package connectivity

import messaging.EventEmitter

/** Sends the current network types to [events] (app.dispatch.TaggedRunnable tag 1). */
open class ConnectivityReceiver(
    @JvmField val connectivity: Connectivity,
    @JvmField val events: EventEmitter
) {
    /** Holds the android.net.ConnectivityManager system service. */
    class Connectivity(@JvmField var manager: Any?)
}
