// Stand-in for a Mapbox style property value (a property name plus the value sent to the style).
package property

data class PropertyValue<T>(val propertyName: String, val value: T)
