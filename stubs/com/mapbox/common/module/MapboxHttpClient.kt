// Stand-in for Mapbox Common's HTTP client (records the offline-switch status it is handed).
package com.mapbox.common.module

class MapboxHttpClient {
    var lastStatus: Boolean? = null

    companion object {
        @JvmStatic
        fun a(client: MapboxHttpClient, connected: Boolean) {
            client.lastStatus = connected
        }
    }
}
