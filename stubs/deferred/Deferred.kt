// Stand-in for the Firebase deferred-component interfaces (Provider, Deferred.DeferredHandler) (not served by any reachable registry).
package deferred

fun interface ComponentProvider<T> {
    fun get(): T
}

fun interface ProviderReadyHandler<T> {
    fun onProviderReady(provider: ComponentProvider<T>)
}
