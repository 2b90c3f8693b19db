/*
 * Holds a source id and two property maps, which GeoJsonSource copies in on construction.
 */
package app.source

import java.util.HashMap

import property.PropertyValue

class SourceOptions(val sourceId: String)
{
    val sourceProperties = HashMap<String, PropertyValue<*>>()
    val featureProperties = HashMap<String, PropertyValue<*>>()
    val initialData: String = ""
}
