// Stand-in for Mapbox Common's battery monitor.
package com.mapbox.common.battery

import com.mapbox.bindgen.Expected
import com.mapbox.common.BatteryMonitorObserver

class AndroidBatteryMonitor {
    companion object {
        @JvmStatic
        fun a(observer: BatteryMonitorObserver, result: Expected<*, *>) {
            observer.onBatteryUpdate(result)
        }
    }
}
