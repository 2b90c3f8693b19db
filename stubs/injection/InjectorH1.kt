// Stand-in for FlutterInjector: the process-wide injector.
package injection

class Injector private constructor() {
    companion object {
        @Volatile private var instance: Injector? = null

        @JvmStatic
        fun instance(): Injector =
            instance ?: synchronized(this) { instance ?: Injector().also { instance = it } }
    }
}
