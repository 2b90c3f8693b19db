// Stand-in for the Mapbox Maps debug overlay controller (records the camera change it is handed).
package com.mapbox.maps.debugoptions

import com.mapbox.maps.CameraChangedCoalesced

class DebugOptionsController {
    var lastCameraChanged: CameraChangedCoalesced? = null

    companion object {
        @JvmStatic
        fun a(controller: DebugOptionsController, coalesced: CameraChangedCoalesced) {
            controller.lastCameraChanged = coalesced
        }
    }
}
