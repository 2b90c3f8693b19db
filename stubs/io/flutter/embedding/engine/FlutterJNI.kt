// Stand-in for the Flutter engine's JNI bridge.
package io.flutter.embedding.engine

open class FlutterJNI {
    @JvmField
    var fontManagerPrefetches: Int = 0

    fun prefetchDefaultFontManager() {
        fontManagerPrefetches++
    }
}
