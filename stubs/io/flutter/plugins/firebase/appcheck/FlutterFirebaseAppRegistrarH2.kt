// Stand-in for the FlutterFire App Check plugin's component registrar (not served by any reachable registry).
package io.flutter.plugins.firebase.appcheck

import components.DependencyContainer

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
