// Stand-in for the Firebase component factory wrappers (ComponentMonitor) (not served by any reachable registry).
package factories

import android.os.Trace
import components.ComponentSpec
import components.DependencyContainer
import components.InstanceFactory

/** Kind 18 runs the original component's factory inside a trace section named after the component. */
class ComponentFactory(
    private val kind: Int,
    private val name: String,
    private val component: ComponentSpec,
) : InstanceFactory<Any?> {
    override fun create(container: DependencyContainer): Any? {
        check(kind == 18) { "Unknown ComponentFactory kind $kind" }
        Trace.beginSection(name)
        try {
            return component.factory.create(container)
        } finally {
            Trace.endSection()
        }
    }
}
