// Stand-in for the Mapbox Maps style extension's PromoteId.
package com.mapbox.maps.extension.style.types

class PromoteId(val propertyName: String) {
    companion object {
        // The fallback of toValue(): the JSON error is ignored and the property name is the value.
        @JvmStatic
        fun a(promoteId: PromoteId, error: String?): Any? = promoteId.propertyName
    }
}
