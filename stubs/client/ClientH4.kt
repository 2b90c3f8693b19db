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

/** The Firestore client: owns the sync engine, the local store, the event manager and the worker queue. */
class FirestoreClient(
    @JvmField var syncEngine: SyncEngine,
    @JvmField val queue: OperationQueue
) {
    @JvmField val localStore: LocalStore = syncEngine.localStore
    @JvmField val eventManager: EventManager = syncEngine.eventManager

    @Volatile private var terminated = false

    fun terminate() {
        terminated = true
    }

    fun verifyNotTerminated() {
        if (terminated) throw IllegalStateException("The client has already been terminated")
    }

    companion object {
        /**
         * Builds a client over the SQLite persistence of one database: starts the local store
         * and enables the network. [projectId] names the backend project the datastore serves.
         */
        @JvmStatic
        fun create(context: Context, databaseId: Any?, persistenceKey: Any?, projectId: String): FirestoreClient {
            val workQueue = WorkQueue()
            val persistence = SqlitePersistence(context, persistenceKey, databaseId)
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

/** The sync engine: the local store, the remote store and the writes waiting for acknowledgement. */
class SyncEngine(
    @JvmField val localStore: LocalStore,
    @JvmField val remoteStore: RemoteStore,
    @JvmField val eventManager: EventManager,
    @JvmField var currentUser: User
) {
    /** Batch id to the completion sources waiting for that batch. */
    @JvmField val pendingWrites = HashMap<Int, MutableList<Any?>>()

    /** Raises the changed local documents to the event manager; a null [remoteEvent] means a local change. */
    fun emitNewSnapshots(changes: Map<DocumentKey, Any?>, remoteEvent: Any?) {
        eventManager.onViewSnapshots(changes, remoteEvent == null)
    }
}

/** The client's event manager; [listeners] holds the snapshots-in-sync listeners. */
class EventManager {
    @JvmField val listeners = HashSet<Any?>()

    /** Every batch of changed documents raised, with whether it came from a local change. */
    @JvmField val snapshots = ArrayList<Pair<Map<DocumentKey, Any?>, Boolean>>()

    fun onViewSnapshots(changes: Map<DocumentKey, Any?>, fromLocal: Boolean) {
        snapshots.add(Pair(LinkedHashMap(changes), fromLocal))
        for (listener in ArrayList(listeners)) {
            (listener as? QueryListener)?.onEvent(null, null)
        }
    }
}

/** A snapshots-in-sync listener; onEvent(null, null) means all listeners are in sync. */
fun interface QueryListener {
    fun onEvent(value: Any?, error: Any?)
}

/** The client's serial worker: runs operations in order and reports each through a Task. */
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

/** A deferred client operation: 1 disables the network, 2 enables it. */
class ClientOperation(@JvmField val client: StoreClient, @JvmField val op: Int) : Runnable {
    override fun run() {
        val remoteStore = client.syncEngine.remoteStore
        when (op) {
            1 -> {
                remoteStore.networkEnabled = false
                remoteStore.stopStreams()
                remoteStore.stateTracker.e(3)
            }
            2 -> remoteStore.startStreams()
            else -> throw IllegalArgumentException("Unknown client operation $op")
        }
    }
}

/** Creates the client of one database (app context, database id, persistence key) on first use. */
class ClientProvider(
    private val context: Any? = null,
    private val databaseId: Any? = null,
    private val persistenceKey: Any? = null,
    private val projectId: String = persistenceKey.toString()
) {
    @JvmField var client: StoreClient? = null

    fun ensureConfigured() {
        if (client == null) {
            val appContext = checkNotNull(context as Context?) { "The client provider has no app context" }
            client = FirestoreClient.create(appContext, databaseId, persistenceKey, projectId)
        }
    }
}

object TextUtil {
    @JvmStatic
    fun startBuilder(prefix: String, value: String?, suffix: String): StringBuilder =
        StringBuilder().append(prefix).append(value).append(suffix)
}
