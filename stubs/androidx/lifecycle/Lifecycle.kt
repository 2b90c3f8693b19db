// Stand-in for androidx.lifecycle (Lifecycle, LifecycleRegistry, ProcessLifecycleOwner, ViewModel shapes).
package androidx.lifecycle

abstract class Lifecycle {
    enum class Event {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
    }

    fun interface EventObserver {
        fun onStateChanged(event: Event)
    }
}

open class LifecycleRegistry : Lifecycle() {
    private val observers = mutableListOf<EventObserver>()

    /**
     * Unlike androidx LifecycleRegistry, no state is kept: added observers are not caught up and
     * events pass straight through.
     */
    fun addObserver(observer: EventObserver) {
        observers.add(observer)
    }

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        for (observer in observers.toList()) {
            observer.onStateChanged(event)
        }
    }
}

open class ProcessLifecycleOwner {
    @JvmField
    var resumedCounter: Int = 0

    @JvmField
    var startedCounter: Int = 0

    // Before any activity has started, pause and stop count as already sent.
    @JvmField
    var pauseSent: Boolean = true

    @JvmField
    var stopSent: Boolean = true

    @JvmField
    val registry: LifecycleRegistry = LifecycleRegistry()
}

abstract class ViewModel

class ViewModelProvider {
    interface Factory {
        fun create(type: Class<*>): ViewModel
    }
}
