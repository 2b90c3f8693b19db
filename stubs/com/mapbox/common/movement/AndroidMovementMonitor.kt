// Stand-in for Mapbox Common's movement monitor.
package com.mapbox.common.movement

import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver

class AndroidMovementMonitor {
    companion object {
        @JvmStatic
        fun a(observer: MovementModeObserver, info: MovementInfo) {
            observer.onMovementModeChanged(info)
        }
    }
}
