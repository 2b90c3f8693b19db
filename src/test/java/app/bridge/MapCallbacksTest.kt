/*
 * Checks in one Robolectric test that CallbackAdapter, DispatchRunnable, TaggedRunnable and
 * PlatformCallTask deliver map, renderer, offline and messenger events to the intended target.
 * Each step builds a target, passes an event through a dispatcher with a tag, and asserts that the
 * target recorded that same instance. Some events go through two adapters with different targets
 * and tags, which shows that the tag together with the target type decides the route.
 */
package app.bridge

import app.dispatch.TaggedRunnable
import app.dispatch2.DispatchRunnable
import app.source.PlatformCallTask
import com.mapbox.bindgen.Expected
import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver
import com.mapbox.maps.CameraChangedCoalesced
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.NativeObserver
import com.mapbox.maps.debugoptions.DebugOptionsController
import com.mapbox.maps.mapbox_maps.offline.OfflineController
import com.mapbox.maps.mapbox_maps.pigeons._ViewportMessenger
import com.mapbox.maps.renderer.FpsManager
import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener
import java.util.Date
import mapcamera.CameraChangeTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapCallbacksTest {
    @Test
    fun mapAndPlatformEventsReachTheirTargets() {
        val camera = CameraChangedCoalesced()
        val target = CameraChangeTarget()
        val debug = DebugOptionsController()
        // The camera event is routed with tag 19 to a CameraChangeTarget and with tag 0 to a
        // DebugOptionsController. Both targets must keep the identical instance.
        CallbackAdapter(target, 19).run(camera)
        CallbackAdapter(debug, 0).run(camera)
        assertSame(camera, target.lastCameraChanged)
        assertSame(camera, debug.lastCameraChanged)

        val error = MapLoadingError(MapLoadingErrorType.SOURCE, "m", "s", null, Date())
        val observer = NativeObserver()
        val map = MapboxMap()
        CallbackAdapter(observer, 20).sendMapLoadingError(error)
        CallbackAdapter(map, 0).sendMapLoadingError(error)
        assertSame(error, observer.lastMapLoadingError)
        assertSame(error, map.lastMapLoadingError)

        var replied: Any? = null
        // The value the messenger returns comes back wrapped in a one-element list, so sending
        // "hi" produces the reply listOf("got hi").
        CallbackAdapter(_ViewportMessenger { "got $it" }, 3).onMessage("hi") { replied = it }
        assertEquals(listOf("got hi"), replied)

        val info = MovementInfo()
        var seen: MovementInfo? = null
        DispatchRunnable(7, MovementModeObserver { seen = it }, info).run()
        assertSame(info, seen)
        var setupError: RendererError? = null
        // The listener is held inside a set, and dispatch with tag 10 still reaches it.
        val listeners = hashSetOf<Any?>(RendererSetupErrorListener { setupError = it })
        DispatchRunnable(10, listeners, RendererError.EGL_CONFIG_ERROR).run()
        assertEquals(RendererError.EGL_CONFIG_ERROR, setupError)

        val fps = FpsManager()
        // A single run raises taskRuns from 0 to 1.
        TaggedRunnable(fps, 16).run()
        assertEquals(1, fps.taskRuns)

        val controller = OfflineController()
        var result: Any? = null
        val callback: (Result<Any?>) -> Unit = { result = it }
        // An Expected holding a value becomes Result.success("pack") for the callback, and the
        // controller stores an equal result.
        PlatformCallTask(callback, Expected.value<String, Any?>("pack"), controller, "mapbox://styles/x").run()
        assertEquals(Result.success("pack"), result)
        assertEquals(result, controller.lastStylePackResult)
    }
}
