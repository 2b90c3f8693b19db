// Stand-in for the Firebase components runtime types (Component, ComponentContainer, ComponentFactory) (not served by any reachable registry).
package components

class ComponentSpec(
    val name: String?,
    val providedTypes: Set<Any>,
    val dependencies: Set<Any>,
    val instantiation: Int,
    val type: Int,
    val factory: InstanceFactory<*>,
    val events: Set<Class<*>>,
)

interface DependencyContainer {
    fun get(type: Class<*>): Any?
}

fun interface InstanceFactory<T> {
    fun create(container: DependencyContainer): T
}
