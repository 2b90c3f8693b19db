// Stand-in for the Firebase component factory wrappers (ComponentMonitor) (not served by any reachable registry).
package factories

import android.os.Trace
import components.ComponentSpec
import components.DependencyContainer
import components.InstanceFactory

class ComponentFactory(
    private val kind: Int,
    private val name: String,
    private val component: ComponentSpec,
) : InstanceFactory<Any?> {
    override fun create(container: DependencyContainer): Any? {
        Trace.beginSection(name)
        try {
            return component.factory.create(container)
        } finally {
            Trace.endSection()
        }
    }
}
