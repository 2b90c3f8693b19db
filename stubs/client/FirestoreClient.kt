// Stand-in for the Firestore client (FirestoreClient, also named StoreClient), its sync engine, event manager and queue.
package client

import android.content.Context
import auth.User
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestorecore.Datastore
import firestorecore.FirestoreChannel
import firestorecore.GrpcCallProvider
import firestorecore.RemoteSerializer
import java.util.concurrent.Executor
import localstore.LocalStore
import localstore.LocalStoreTask
import localstore.SqlitePersistence
import model.DocumentKey
import remote.OnlineStateTracker
import remote.RemoteStore
import remote.WatchStream
import remote.WriteStream
import scheduling.WorkQueue

typealias StoreClient = FirestoreClient

class FirestoreClient(
    @JvmField var syncEngine: SyncEngine,
    @JvmField val queue: OperationQueue
) {
    @JvmField val localStore: LocalStore = syncEngine.localStore
    @JvmField val eventManager: EventManager = syncEngine.eventManager

    @Volatile private var terminated = false

    /**
     * In this stub terminate only sets a flag, unlike Firestore's FirestoreClient.terminate, which
     * returns a Task and shuts down the remote store and persistence on its async queue.
     */
    fun terminate() {
        terminated = true
    }

    fun verifyNotTerminated() {
        if (terminated) throw IllegalStateException("The client has already been terminated")
    }

    companion object {
        @JvmStatic
        fun create(context: Context, databaseId: Any?, persistenceKey: Any?, projectId: String): FirestoreClient {
            val workQueue = WorkQueue()
            val persistence = SqlitePersistence(context, persistenceKey, databaseId)
            // Here the user is always the signed-out User(null), unlike the real client, which
            // waits for its credentials provider to report the first user.
            val user = User(null)
            val localStore = LocalStore(persistence, user)
            persistence.runTransaction("Start IndexManager", LocalStoreTask(localStore, 0))
            persistence.runTransaction("Start MutationQueue", LocalStoreTask(localStore, 1))
            val datastore = Datastore(
                RemoteSerializer(projectId, databaseId.toString()),
                FirestoreChannel(GrpcCallProvider(workQueue), workQueue),
                workQueue
            )
            val remoteStore = RemoteStore(
                datastore, localStore, WriteStream(workQueue, null), WatchStream(workQueue, null), OnlineStateTracker()
            )
            val syncEngine = SyncEngine(localStore, remoteStore, EventManager(), user)
            remoteStore.startStreams()
            return FirestoreClient(syncEngine, OperationQueue(workQueue.executor))
        }
    }
}

class SyncEngine(
    @JvmField val localStore: LocalStore,
    @JvmField val remoteStore: RemoteStore,
    @JvmField val eventManager: EventManager,
    @JvmField var currentUser: User
) {
    @JvmField val pendingWrites = HashMap<Int, MutableList<Any?>>()

    // A null remoteEvent means a local change.
    fun emitNewSnapshots(changes: Map<DocumentKey, Any?>, remoteEvent: Any?) {
        eventManager.onViewSnapshots(changes, remoteEvent == null)
    }
}

class EventManager {
    @JvmField val listeners = HashSet<Any?>()

    @JvmField val snapshots = ArrayList<Pair<Map<DocumentKey, Any?>, Boolean>>()

    fun onViewSnapshots(changes: Map<DocumentKey, Any?>, fromLocal: Boolean) {
        snapshots.add(Pair(LinkedHashMap(changes), fromLocal))
        // Here every listener gets onEvent(null, null) whatever the changes, unlike Firestore's
        // event manager, which gives each query listener its own view snapshot.
        for (listener in ArrayList(listeners)) {
            (listener as? QueryListener)?.onEvent(null, null)
        }
    }
}

fun interface QueryListener {
    fun onEvent(value: Any?, error: Any?)
}

class OperationQueue(@JvmField val executor: Executor) {
    fun enqueue(operation: Runnable): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        executor.execute {
            try {
                operation.run()
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}

class ClientOperation(@JvmField val client: StoreClient, @JvmField val op: Int) : Runnable {
    override fun run() {
        val remoteStore = client.syncEngine.remoteStore
        when (op) {
            1 -> {
                remoteStore.networkEnabled = false
                remoteStore.stopStreams()
                remoteStore.stateTracker.updateState(3)
            }
            2 -> remoteStore.startStreams()
        }
    }
}

class ClientProvider(private val context: Any?, private val databaseId: Any?, private val persistenceKey: Any?) {
    @JvmField var client: StoreClient? = null

    fun ensureConfigured() {
        if (client == null) {
            val appContext = checkNotNull(context as Context?) { "The client provider has no app context" }
            client = FirestoreClient.create(appContext, databaseId, persistenceKey, persistenceKey.toString())
        }
    }
}

object TextUtil {
    @JvmStatic
    fun startBuilder(prefix: String, value: String?, suffix: String): StringBuilder =
        StringBuilder().append(prefix).append(value).append(suffix)
}
