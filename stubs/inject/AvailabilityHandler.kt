// Stand-in for Firebase components' Deferred.DeferredHandler: told once the deferred value is provided.
package inject

import sources.ValueSource

fun interface AvailabilityHandler {
    fun onAvailable(source: ValueSource)
}
