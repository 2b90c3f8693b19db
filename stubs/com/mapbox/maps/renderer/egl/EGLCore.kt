// Stand-in for the Mapbox Maps EGL core (renderer setup error reporting).
package com.mapbox.maps.renderer.egl

import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener

class EGLCore {
    companion object {
        @JvmStatic
        fun a(listeners: Iterable<*>, error: RendererError) {
            for (listener in listeners) {
                (listener as? RendererSetupErrorListener)?.onError(error)
            }
        }

        @JvmStatic
        fun b(listeners: MutableList<Any?>, listener: RendererSetupErrorListener) {
            listeners.add(listener)
        }
    }
}
