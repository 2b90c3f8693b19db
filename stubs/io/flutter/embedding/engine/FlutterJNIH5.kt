// Stand-in for the Flutter engine's JNI bridge (not served by any reachable registry).
package io.flutter.embedding.engine

open class FlutterJNI {
    /** How many times the engine was asked to prefetch its default font manager. */
    @JvmField
    var fontManagerPrefetches: Int = 0

    fun prefetchDefaultFontManager() {
        fontManagerPrefetches++
    }
}
