// Stand-in for connectivity helpers: network type names and the default-network callback.
package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import remote.Reachability

object NetworkTypes {
    @JvmStatic
    fun fromCapabilities(capabilities: NetworkCapabilities?): List<String> {
        if (capabilities == null) {
            return listOf("none")
        }
        val types = ArrayList<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        ) {
            types.add("wifi")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add("ethernet")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            types.add("vpn")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("mobile")
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add("bluetooth")
        }
        if (types.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            types.add("other")
        }
        if (types.isEmpty()) {
            types.add("none")
        }
        return types
    }
}

class NetworkStateCallback(private val onChange: (Reachability) -> Unit) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        onChange(Reachability.REACHABLE)
    }

    override fun onLost(network: Network) {
        onChange(Reachability.UNREACHABLE)
    }
}
