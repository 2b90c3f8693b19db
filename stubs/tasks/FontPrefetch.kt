// Stand-in for the Flutter loader's font-prefetch init step.
package tasks

open class FontPrefetch(@JvmField val host: Host) {
    class Host(@JvmField var jni: Any? = null)
}
