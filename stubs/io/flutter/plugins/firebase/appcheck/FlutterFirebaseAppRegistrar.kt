// Stand-in for the FlutterFire App Check plugin's component registrar (not served by any reachable registry).
package io.flutter.plugins.firebase.appcheck

import appcheckinterop.AppCheckInterop
import components.DependencyContainer

class FlutterFirebaseAppRegistrar(
    @JvmField val libraryName: String,
    @JvmField val libraryVersion: String,
) {
    companion object {
        // The component's factory: it provides the App Check instance that the container holds.
        @JvmStatic
        fun a(registrar: FlutterFirebaseAppRegistrar, container: DependencyContainer): Any? =
            container.get(AppCheckInterop::class.java)
    }
}
