// Stand-in for the Mapbox style source base class (the superclass of app.source.GeoJsonSource).
package style

import com.mapbox.maps.MapboxStyleManager
import property.PropertyValue

abstract class StyleSource(val sourceId: String) {
    val sourceProperties: Lazy<HashMap<String, PropertyValue<*>>> = lazy {
        hashMapOf<String, PropertyValue<*>>("type" to PropertyValue("type", "geojson"))
    }

    val volatileProperties: Lazy<HashMap<String, PropertyValue<*>>> = lazy {
        HashMap<String, PropertyValue<*>>()
    }

    var styleDelegate: MapboxStyleManager? = null

    abstract fun attachToStyle(delegate: MapboxStyleManager)

    // The add-source description: propertyName -> value of every source property.
    fun sourceValue(): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        for (property in sourceProperties.value.values) {
            result[property.propertyName] = property.value
        }
        return result
    }
}
