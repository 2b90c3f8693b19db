// Stand-in for the FlutterFire App Check plugin's component registrar (not served by any reachable registry).
package io.flutter.plugins.firebase.appcheck

import components.DependencyContainer

/** Provides the plugin's library version ("name/version") as its component. */
class FlutterFirebaseAppRegistrar(
    @JvmField val libraryName: String,
    @JvmField val libraryVersion: String,
) {
    companion object {
        @JvmStatic
        fun a(registrar: FlutterFirebaseAppRegistrar, container: DependencyContainer): Any? =
            registrar.libraryName + "/" + registrar.libraryVersion
    }
}
