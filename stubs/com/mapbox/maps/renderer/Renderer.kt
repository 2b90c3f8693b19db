// Stand-in for the Mapbox Maps renderer (render thread, renderer, FPS manager, render events).
package com.mapbox.maps.renderer

import com.mapbox.maps.RenderFrameFinished

class RenderEvent(val runnable: Runnable? = null)

enum class RendererError {
    EGL_CONFIG_ERROR,
}

fun interface RendererSetupErrorListener {
    fun onError(error: RendererError)
}

class MapboxRenderThread {
    var lastEvent: RenderEvent? = null

    companion object {
        @JvmStatic
        fun e(thread: MapboxRenderThread, event: RenderEvent) {
            thread.lastEvent = event
            event.runnable?.run()
        }
    }
}

class MapboxRenderer {
    var lastRenderFrameFinished: RenderFrameFinished? = null

    companion object {
        @JvmStatic
        fun c(renderer: MapboxRenderer, finished: RenderFrameFinished) {
            renderer.lastRenderFrameFinished = finished
        }
    }
}

open class FpsManager {
    var taskRuns = 0

    companion object {
        @JvmStatic
        fun a(p: FpsManager) {
            p.taskRuns++
        }
    }
}
