// Stand-in for the Cloud Firestore SDK's FirebaseFirestore: one database instance.
package com.google.firebase.firestore

import client.ClientProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestore.FirestoreQuery

class FirebaseFirestore(
    /** The app context. */
    @JvmField val b: Any?,
    /** The database id. */
    @JvmField val c: Any?,
    /** The persistence key. */
    @JvmField val d: Any?,
    /** The client provider. */
    @JvmField val k: ClientProvider,
) {
    /** Queries loaded from bundles, by name. */
    @JvmField val namedQueries = HashMap<String, FirestoreQuery>()

    @Volatile
    var terminated = false
        private set

    fun getNamedQuery(name: String): Task<FirestoreQuery?> =
        Tasks.forResult(synchronized(namedQueries) { namedQueries[name] })

    /** An instance-wide operation; fails once the instance is shut down. */
    fun a(): Task<Void?> = instanceOperation()

    /** Shuts the instance down. */
    fun j(): Task<Void?> {
        terminated = true
        return Tasks.forResult(null)
    }

    /** An instance-wide operation; fails once the instance is shut down. */
    fun l(): Task<Void?> = instanceOperation()

    private fun instanceOperation(): Task<Void?> =
        if (terminated) {
            Tasks.forException(IllegalStateException("The client has already been terminated"))
        } else {
            Tasks.forResult(null)
        }
}
