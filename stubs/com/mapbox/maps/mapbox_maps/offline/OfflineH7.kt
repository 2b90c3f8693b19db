// Stand-in for the Mapbox Maps Flutter plugin's offline controller.
package com.mapbox.maps.mapbox_maps.offline

import com.mapbox.bindgen.Expected

class OfflineController {
    // styleURI -> the action that ends that style pack's progress event stream.
    val stylePackProgressStreams = HashMap<String, () -> Unit>()

    // The last style pack result handed to a loadStylePack callback.
    var lastStylePackResult: Result<Any?>? = null

    companion object {
        // The completion of loadStylePack: ends the progress stream, then answers the callback once.
        @JvmStatic
        fun g(callback: Function1<*, *>, expected: Expected<*, *>, controller: OfflineController, styleURI: String) {
            controller.stylePackProgressStreams.remove(styleURI)?.invoke()
            val result: Result<Any?> =
                if (expected.isValue) {
                    Result.success(expected.value)
                } else {
                    Result.failure(Throwable(expected.error?.toString() ?: "Unknown error"))
                }
            controller.lastStylePackResult = result
            @Suppress("UNCHECKED_CAST")
            (callback as (Result<Any?>) -> Any?).invoke(result)
        }
    }
}
