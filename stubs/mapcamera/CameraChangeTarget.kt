// Stand-in for the object Mapbox's MapController forwards camera changes for.
package mapcamera

import com.mapbox.maps.CameraChangedCoalesced

class CameraChangeTarget {
    var lastCameraChanged: CameraChangedCoalesced? = null
}
