// Stand-in for Mapbox Common's lifecycle, logging, movement and network observer types.
package com.mapbox.common

import callbacks.StateCallback
import com.mapbox.bindgen.Expected

enum class LifecycleState {
    FOREGROUND,
}

/**
 * Only INFO here, unlike Mapbox Common's LoggingLevel, which also has DEBUG, WARNING and ERROR.
 */
enum class LoggingLevel {
    INFO,
}

class MovementInfo

fun interface MovementModeObserver {
    fun onMovementModeChanged(info: MovementInfo)
}

fun interface OfflineSwitchObserver {
    fun statusChanged(z: Boolean)
}

class LifecycleMonitorAndroid {
    companion object {
        // Last lifecycle state each observer was notified of.
        @JvmStatic
        val notified = HashMap<Any?, LifecycleState>()

        @JvmStatic
        fun b(entry: Map.Entry<*, *>, state: LifecycleState) {
            notified[entry.key] = state
        }
    }
}

class LifecycleUtils {
    companion object {
        @JvmStatic
        val delivered = HashMap<StateCallback, LifecycleState>()

        @JvmStatic
        fun c(callback: StateCallback, state: LifecycleState) {
            delivered[callback] = state
        }
    }
}

fun interface BatteryMonitorObserver {
    fun onBatteryUpdate(result: Expected<*, *>)
}
