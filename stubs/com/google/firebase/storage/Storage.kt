// Stand-in for Firebase Storage's task, task-listener holder and registrar (not served by any reachable registry).
package com.google.firebase.storage

import appcheckinterop.AppCheckInterop
import components.DependencyContainer
import firebaseapp.AppInstance
import java.util.concurrent.ConcurrentLinkedQueue

/** A storage task: [a] is its lock; k() runs its work and a() ends it in a final state. */
open class z_2(private val work: Runnable) {
    @JvmField
    val a: Any = Any()

    @JvmField
    var state: Int = STATE_QUEUED

    fun k() {
        synchronized(a) {
            state = STATE_RUNNING
        }
        work.run()
        synchronized(a) {
            if (state == STATE_RUNNING) state = STATE_SUCCESS
        }
    }

    fun a() {
        synchronized(a) {
            if (state == STATE_QUEUED || state == STATE_RUNNING) state = STATE_FAILURE
        }
    }

    companion object {
        const val STATE_QUEUED = 1
        const val STATE_RUNNING = 4
        const val STATE_SUCCESS = 128
        const val STATE_FAILURE = 64
    }
}

/** A storage task's listeners: [b] the queue, [c] each one's handler, [d] the task. */
class H_2(@JvmField val d: z_2) {
    @JvmField
    val b: ConcurrentLinkedQueue<Any?> = ConcurrentLinkedQueue()

    @JvmField
    val c: HashMap<Any?, Any?> = HashMap()
}

class StorageRegistrar {
    class Storage(@JvmField val app: AppInstance?, @JvmField val appCheck: AppCheckInterop?)

    companion object {
        @JvmStatic
        fun a(registrar: StorageRegistrar, container: DependencyContainer): Any? =
            Storage(
                container.get(AppInstance::class.java) as AppInstance?,
                container.get(AppCheckInterop::class.java) as AppCheckInterop?,
            )
    }
}
