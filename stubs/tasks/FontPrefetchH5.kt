// Stand-in for the Flutter loader's font-prefetch init step (not served by any reachable registry).
package tasks

open class FontPrefetch(@JvmField val host: Host) {
    /** Holds the engine's io.flutter.embedding.engine.FlutterJNI. */
    class Host(@JvmField var jni: Any? = null)
}
