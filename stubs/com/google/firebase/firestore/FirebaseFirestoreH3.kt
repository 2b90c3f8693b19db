// Stand-in for the Cloud Firestore SDK's FirebaseFirestore: one database instance.
package com.google.firebase.firestore

import client.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestore.FirestoreQuery

// b: app context, c: database id, d: persistence key, k: client provider.
class FirebaseFirestore(
    @JvmField val b: Any?,
    @JvmField val c: Any?,
    @JvmField val d: Any?,
    @JvmField val k: ClientProvider,
) {
    /** Queries loaded from bundles, by name. */
    @JvmField val namedQueries = HashMap<String, FirestoreQuery>()

    @Volatile
    var terminated = false
        private set

    fun getNamedQuery(name: String): Task<FirestoreQuery?> =
        Tasks.forResult(synchronized(namedQueries) { namedQueries[name] })

    fun a(): Task<Void?> = instanceOperation()

    /** Shuts the instance down. */
    fun j(): Task<Void?> {
        terminated = true
        return Tasks.forResult(null)
    }

    fun l(): Task<Void?> = instanceOperation()

    /** An instance-wide network call; fails once the instance is shut down. */
    private fun instanceOperation(): Task<Void?> =
        if (terminated) {
            Tasks.forException(IllegalStateException("The client has already been terminated"))
        } else {
            Tasks.forResult(null)
        }
}
