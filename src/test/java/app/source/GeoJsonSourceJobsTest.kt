/*
 * Tests a GeoJSON source against a recording style manager. Attaching adds the source with its
 * source and feature properties merged into one map. setFeatures delivers the features to the
 * style under a data id, and features set before attaching are delivered once the source is
 * attached. A failed delivery, because the source is missing or the style throws, is not thrown to
 * the caller. It is recorded as a SOURCE map-loading error whose message is JSON holding the data
 * id and the error text.
 */
package app.source

import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxStyleException
import com.mapbox.maps.MapboxStyleManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import property.PropertyValue

@RunWith(RobolectricTestRunner::class)
class GeoJsonSourceJobsTest {
    private val fc = FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(Point.fromLngLat(2.35, 48.85))))

    /**
     * maxzoom goes in as a source property and tolerance as a feature property; passing null for
     * prop makes attaching fail on tolerance.
     */
    private fun source(id: String, prop: Any? = 1.0) = GeoJsonSource(SourceOptions(id).apply {
        sourceProperties["maxzoom"] = PropertyValue("maxzoom", 14)
        featureProperties["tolerance"] = PropertyValue("tolerance", prop)
    })

    /**
     * Runs the queued work of the parser thread's looper, then of the main looper, so a
     * setFeatures has finished before the asserts.
     */
    private fun drive() {
        shadowOf(GeoJsonSource.parserThread.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun featuresReachTheStyleAndAFailedSetReachesTheDelegate() {
        val style = MapboxStyleManager()
        val src = source("pins")
        src.attachToStyle(style)
        // Both property kinds end up side by side in the style's source entry, next to type
        // "geojson".
        assertEquals(mapOf("type" to "geojson", "maxzoom" to 14, "tolerance" to 1.0), style.sources["pins"])
        src.setFeatures(fc, "d1")
        drive()
        assertEquals(fc.features(), style.sourceData["pins"]!!["d1"]!!.features)

        // With the source gone from the style, the next delivery fails and is reported through
        // lastMapLoadingError rather than thrown.
        style.sources.remove("pins")
        src.setFeatures(fc, "d2")
        drive()
        val error = style.lastMapLoadingError!!
        assertEquals(MapLoadingErrorType.SOURCE, error.type)
        assertEquals("pins", error.sourceId)
        val json = JSONObject(error.message)
        assertEquals("d2", json.getString("dataId"))
        assertEquals("setStyleGeoJSONSourceData error: Source pins is not in style", json.getString("message"))
    }

    @Test
    fun attachRulesAndThrowingSet() {
        val style = MapboxStyleManager()
        source("a").attachToStyle(style)
        // Attaching a second source with an existing id throws from attachToStyle itself, unlike
        // delivery failures.
        val add = assertThrows(MapboxStyleException::class.java) { source("a").attachToStyle(style) }
        assertTrue(add.message!!.startsWith("Add source failed: Source a already exists"))
        val prop = assertThrows(MapboxStyleException::class.java) { source("b", null).attachToStyle(style) }
        assertTrue(prop.message!!.startsWith("Set source property \"tolerance\" failed"))

        val detached = source("c")
        // Set while detached: nothing reaches the style until attachToStyle, and then the data
        // keeps its id "early".
        detached.setFeatures(fc, "early")
        detached.attachToStyle(style)
        drive()
        assertEquals(fc.features(), style.sourceData["c"]!!["early"]!!.features)

        // A style whose setStyleGeoJSONSourceData throws; the exception's message becomes the text
        // after "setStyleGeoJSONSourceData error: " in the recorded error.
        val throwing = object : MapboxStyleManager() {
            override fun setStyleGeoJSONSourceData(sourceId: String, dataId: String, data: GeoJSONSourceData) =
                throw IllegalStateException("parse failed")
        }
        source("d").apply { attachToStyle(throwing) }.setFeatures(fc, "x")
        drive()
        assertEquals("setStyleGeoJSONSourceData error: parse failed",
            JSONObject(throwing.lastMapLoadingError!!.message).getString("message"))
    }
}
