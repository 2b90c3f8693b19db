// Stand-in for the Mapbox Maps Flutter plugin's offline controller.
package com.mapbox.maps.mapbox_maps.offline

import com.mapbox.bindgen.Expected

class OfflineController {
    var lastStylePackResult: Result<Any?>? = null

    companion object {
        // The completion of loadStylePack.
        @JvmStatic
        fun g(callback: Function1<*, *>, expected: Expected<*, *>, controller: OfflineController, styleURI: String) {
            val result: Result<Any?> =
                if (!expected.isError) {
                    Result.success(expected.value)
                } else {
                    Result.failure(Throwable(expected.error.toString()))
                }
            controller.lastStylePackResult = result
            @Suppress("UNCHECKED_CAST")
            (callback as (Result<Any?>) -> Any?).invoke(result)
        }
    }
}
