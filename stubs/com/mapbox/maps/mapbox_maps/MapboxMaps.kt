// Stand-in for the Mapbox Maps Flutter plugin's logging and performance-statistics controllers.
package com.mapbox.maps.mapbox_maps

import com.mapbox.common.LoggingLevel
import com.mapbox.maps.PerformanceStatistics

class LoggingController {
    companion object {
        @JvmStatic
        var lastLevel: LoggingLevel? = null

        @JvmStatic
        var lastMessage: String? = null

        @JvmStatic
        fun a(level: LoggingLevel, message: String) {
            lastLevel = level
            lastMessage = message
        }
    }
}

class PerformanceStatisticsController {
    var lastStatistics: PerformanceStatistics? = null

    companion object {
        @JvmStatic
        fun a(controller: PerformanceStatisticsController, statistics: PerformanceStatistics) {
            controller.lastStatistics = statistics
        }
    }
}
