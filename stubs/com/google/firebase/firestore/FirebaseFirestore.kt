// Stand-in for the Cloud Firestore SDK's FirebaseFirestore: one database instance.
package com.google.firebase.firestore

import app.dispatch2.DispatchRunnable
import client.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import firestore.FirestoreQuery
import scheduling.WorkQueue

class FirebaseFirestore(
    @JvmField val context: Any?,
    @JvmField val databaseId: Any?,
    @JvmField val persistenceKey: Any?,
    @JvmField val clientProvider: ClientProvider,
) {
    /** Queries loaded from bundles, by name. */
    @JvmField val namedQueries = HashMap<String, FirestoreQuery>()

    private val queue = WorkQueue()

    @Volatile
    var terminated = false
        private set

    fun getNamedQuery(name: String): Task<FirestoreQuery?> =
        Tasks.forResult(synchronized(namedQueries) { namedQueries[name] })

    /** Clears the local persistence (DispatchRunnable 0); it needs no client, so it starts none. */
    fun clearPersistence(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        queue.executor.execute(DispatchRunnable(0, this, source))
        return source.task
    }

    /** Shuts the instance down, and its client if one was configured. */
    fun terminate(): Task<Void?> {
        // Finishes at once, unlike the SDK's terminate, whose task completes only after the client
        // has shut down.
        terminated = true
        synchronized(clientProvider) { clientProvider.client?.terminate() }
        return Tasks.forResult(null)
    }

    /** Waits for the pending writes (DispatchRunnable 12) on the client's queue. */
    fun waitForPendingWrites(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        synchronized(clientProvider) {
            clientProvider.ensureConfigured()
            val client = clientProvider.client!!
            client.verifyNotTerminated()
            client.queue.enqueue(DispatchRunnable(12, client, source))
        }
        return source.task
    }
}
