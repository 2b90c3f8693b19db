// Stand-in for connectivity_plus's connectivity broadcast receiver.
package connectivity

import messaging.EventEmitter

open class ConnectivityReceiver(
    @JvmField val connectivity: Connectivity,
    @JvmField val events: EventEmitter
) {
    class Connectivity(@JvmField var manager: Any?)
}
