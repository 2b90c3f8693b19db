// Stand-in for an event hub, its dispatcher and subscriber registrations (outside types the app file expects in this package).
package app.dispatch2

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

interface Event

class EventDispatcher(private val executor: Executor) {
    @JvmField
    val subscribers: MutableList<(Event) -> Unit> = CopyOnWriteArrayList()

    fun post(event: Event) {
        executor.execute {
            for (subscriber in subscribers) {
                subscriber(event)
            }
        }
    }
}

class EventHub(@JvmField val dispatcher: EventDispatcher)

class EventRegistration(@JvmField val hub: EventHub)
