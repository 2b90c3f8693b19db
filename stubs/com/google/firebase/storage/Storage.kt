// Stand-in for Firebase Storage's task, task-listener holder and registrar (not served by any reachable registry).
package com.google.firebase.storage

import appcheckinterop.AppCheckInterop
import components.DependencyContainer
import firebaseapp.AppInstance
import java.util.concurrent.ConcurrentLinkedQueue

/** A storage task: [syncObject] is its lock; run() runs its work and ensureFinalState() ends it in a final state. */
open class StorageTask(private val work: Runnable) {
    @JvmField
    val syncObject: Any = Any()

    @JvmField
    var state: Int = STATE_QUEUED

    fun run() {
        synchronized(syncObject) {
            state = STATE_RUNNING
        }
        work.run()
        synchronized(syncObject) {
            if (state == STATE_RUNNING) state = STATE_SUCCESS
        }
    }

    fun ensureFinalState() {
        synchronized(syncObject) {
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

/** A storage task's listeners: the queue, each one's handler, and the task. */
class TaskListenerImpl(@JvmField val task: StorageTask) {
    @JvmField
    val listenerQueue: ConcurrentLinkedQueue<Any?> = ConcurrentLinkedQueue()

    @JvmField
    val handlerMap: HashMap<Any?, Any?> = HashMap()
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
