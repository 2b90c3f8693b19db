// Stand-in for FlutterInjector: the process-wide injector.
package injection

class Injector private constructor() {
    companion object {
        private val instance = Injector()

        @JvmStatic
        fun instance(): Injector = instance
    }
}
