/*
 * Keeps a GeoJSON style source in step with a Mapbox style. attachToStyle adds the source, applies
 * every stored volatile property, then replays any stored features through setFeatures.
 * setFeatures posts the data to the shared parser thread only while a style is attached. It always
 * keeps the latest collection and data id, so features set before attachment are applied on
 * attach.
 */
package app.source

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log

import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapboxStyleException
import com.mapbox.maps.MapboxStyleManager

import style.StyleSource

class GeoJsonSource(options: SourceOptions) : StyleSource(options.sourceId)
{
    companion object
    {
        // One parser thread is started on first use of the companion. Every source shares it, and
        // nothing here quits it.
        val parserThread = HandlerThread("GEOJSON_PARSER", Process.THREAD_PRIORITY_DEFAULT).apply { start() }
    }

    val workerHandler: Lazy<Handler>

    val mainHandler: Lazy<Handler>

    var dataId: String? = options.initialData

    var featureCollection: FeatureCollection? = null

    init
    {
        // Lazy, so no Handler exists until first used. Each source gets its own Handler, but all
        // worker Handlers share the parser looper.
        workerHandler = lazy(HandlerFactory.workerHandlerFactory)
        mainHandler = lazy(HandlerFactory.mainHandlerFactory)
        sourceProperties.value.putAll(options.sourceProperties)
        volatileProperties.value.putAll(options.featureProperties)
    }

    override fun attachToStyle(delegate: MapboxStyleManager)
    {
        styleDelegate = delegate
        val geojsonValue = sourceValue()
        val id = this.sourceId
        val error = delegate.addStyleSource(id, geojsonValue).error

        if (error != null)
        {
            Log.e("Mbgl-Source", sourceValue().toString())
            throw MapboxStyleException("Add source failed: $error")
        }

        for (prop in volatileProperties.value.values)
        {
            val propertyError = styleDelegate?.setStyleSourceProperty(id, prop.propertyName, prop.value)?.error
            if (propertyError != null)
            {
                throw MapboxStyleException(
                    "Set source property \"${prop.propertyName}\" failed:\nError: $propertyError\nValue set: ${prop.value}")
            }
        }

        if (featureCollection != null)
        {
            setFeatures(featureCollection!!, dataId)
        }
    }

    fun setFeatures(geoJson: FeatureCollection, dataId: String?)
    {
        val data = when (geoJson as Any)
        {
            is Geometry -> GeoJSONSourceData.valueOf(geoJson as Any as Geometry)
            else -> GeoJSONSourceData.valueOf(geoJson.features()!!)
        }

        styleDelegate?.let {
            with(workerHandler.value) {
                // Removes only this Handler's pending posts, so an older update of this source
                // that has not started yet is replaced by the newest one. Other sources on the
                // same thread are unaffected.
                removeCallbacksAndMessages(null)
                post(PlatformCallTask(it, this@GeoJsonSource, dataId, data, 0))
            }
        }

        this.featureCollection = geoJson
        this.dataId = dataId
    }
}
