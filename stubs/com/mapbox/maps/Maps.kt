// Stand-in for the Mapbox Maps SDK core types (style manager, map, events and callbacks).
package com.mapbox.maps

import android.util.Log
import callbacks.FinishCallback
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import java.util.Date
import mapcamera.CameraChangeTarget

class CameraChangedCoalesced

class PerformanceStatistics

class RenderFrameFinished

fun interface CameraChangedCoalescedCallback {
    fun run(coalesced: CameraChangedCoalesced)
}

fun interface PerformanceStatisticsCallback {
    fun run(statistics: PerformanceStatistics)
}

fun interface RenderFrameFinishedCallback {
    fun run(finished: RenderFrameFinished)
}

fun interface PlaybackFinished {
    fun run()
}

fun interface MapLoadingErrorDelegate {
    fun sendMapLoadingError(error: MapLoadingError)
}

/**
 * Only SOURCE here, unlike the Maps SDK's enum, which also has STYLE, SPRITE, TILE and GLYPHS.
 */
enum class MapLoadingErrorType {
    SOURCE,
}

class MapLoadingError(
    val type: MapLoadingErrorType,
    val message: String,
    val sourceId: String?,
    val tileId: Any?,
    val timestamp: Date,
)

class MapboxStyleException(message: String) : RuntimeException(message)

class GeoJSONSourceData private constructor(
    val geometry: Geometry?,
    val features: List<Feature>?,
) {
    companion object {
        @JvmStatic
        fun valueOf(value: Geometry): GeoJSONSourceData = GeoJSONSourceData(value, null)

        @JvmStatic
        fun valueOf(value: List<Feature>): GeoJSONSourceData = GeoJSONSourceData(null, value)
    }
}

object MapboxLogger {
    @JvmStatic
    fun logE(tag: String, message: String) {
        // This stub writes to Android's log, unlike the SDK's MapboxLogger, which goes through
        // Mapbox Common's logger.
        Log.e(tag, message)
    }
}

// The style engine: keeps sources, their properties and their GeoJSON data in memory.
open class MapboxStyleManager {
    var lastMapLoadingError: MapLoadingError? = null

    val mapLoadingErrorDelegate: MapLoadingErrorDelegate = MapLoadingErrorDelegate { error ->
        lastMapLoadingError = error
    }

    // sourceId -> properties of that source.
    val sources = HashMap<String, HashMap<String, Any?>>()

    // sourceId -> (dataId -> data).
    val sourceData = HashMap<String, HashMap<String, GeoJSONSourceData>>()

    /**
     * This stub keeps sources only in these maps, unlike the SDK's style manager, which hands each
     * call to the native map engine, so nothing is drawn here.
     */
    open fun addStyleSource(sourceId: String, properties: Map<String, Any?>): Expected<String, None> {
        if (sources.containsKey(sourceId)) {
            return Expected.error("Source $sourceId already exists")
        }
        sources[sourceId] = HashMap(properties)
        return Expected.value(None)
    }

    open fun setStyleSourceProperty(sourceId: String, property: String, value: Any?): Expected<String, None> {
        val source = sources[sourceId] ?: return Expected.error("Source $sourceId is not in style")
        if (value == null) {
            return Expected.error("Value of $property is null")
        }
        source[property] = value
        return Expected.value(None)
    }

    open fun setStyleGeoJSONSourceData(
        sourceId: String,
        dataId: String,
        data: GeoJSONSourceData,
    ): Expected<String, None> {
        if (!sources.containsKey(sourceId)) {
            return Expected.error("Source $sourceId is not in style")
        }
        sourceData.getOrPut(sourceId) { HashMap() }[dataId] = data
        return Expected.value(None)
    }
}

class NativeObserver {
    var lastMapLoadingError: MapLoadingError? = null
}

class MapboxMap {
    var lastMapLoadingError: MapLoadingError? = null

    companion object {
        @JvmStatic
        fun s(observer: NativeObserver, error: MapLoadingError) {
            observer.lastMapLoadingError = error
        }

        @JvmStatic
        fun v(map: MapboxMap, error: MapLoadingError) {
            map.lastMapLoadingError = error
        }
    }
}

class MapboxMapRecorder {
    companion object {
        // The replay-ended hook: tells the user's onEnded callback.
        @JvmStatic
        fun a(callback: FinishCallback) {
            callback.invoke()
        }
    }
}

class MapController {
    companion object {
        @JvmStatic
        fun b(target: CameraChangeTarget, coalesced: CameraChangedCoalesced) {
            target.lastCameraChanged = coalesced
        }
    }
}

open class NativeMapImpl {
    var taskRuns = 0

    companion object {
        @JvmStatic
        fun a(p: NativeMapImpl) {
            p.taskRuns++
        }
    }
}
