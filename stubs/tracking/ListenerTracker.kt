// Stand-in for Firebase Storage's activity-scoped listener tracker (ActivityLifecycleListener) (not served by any reachable registry).
package tracking

class ListenerTracker {
    @JvmField
    val registrations: MutableMap<Any?, Any?> = HashMap()

    fun remove(listener: Any?) {
        synchronized(registrations) {
            registrations.remove(listener)
        }
    }

    companion object {
        @JvmField
        val instance: ListenerTracker = ListenerTracker()
    }
}
