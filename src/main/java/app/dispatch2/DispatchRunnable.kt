/*
 * Packs thirty short jobs into one Runnable. The constructor stores an integer selector and two
 * untyped operands, and run() casts those operands to the types the chosen branch expects before
 * doing its work. The branches clear local persistence, wait for or cancel pending writes, react
 * to credential changes, register listeners, store bundle metadata, log stream headers and closes,
 * restart streams when reachability changes, run tasks in serial or semaphore-guarded form, and
 * forward to static helpers. Passing an operand of the wrong type for the chosen kind fails with
 * ClassCastException only when run() executes.
 */
package app.dispatch2

import android.content.Context
import android.net.ConnectivityManager
import auth.User
import bridge.ChannelBridge
import bundles.BundleMetadata
import callbacks.StateCallback
import channels.MessageSink
import checks.Checks
import client.FirestoreClient
import client.QueryListener
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.TaskListenerImpl
import com.google.protobuf.ByteString
import com.mapbox.bindgen.Expected
import com.mapbox.common.BatteryMonitorObserver
import com.mapbox.common.LifecycleMonitorAndroid
import com.mapbox.common.LifecycleState
import com.mapbox.common.LifecycleUtils
import com.mapbox.common.LoggingLevel
import com.mapbox.common.MovementInfo
import com.mapbox.common.MovementModeObserver
import com.mapbox.common.battery.AndroidBatteryMonitor
import com.mapbox.common.movement.AndroidMovementMonitor
import com.mapbox.maps.mapbox_maps.LoggingController
import com.mapbox.maps.renderer.MapboxRenderThread
import com.mapbox.maps.renderer.RenderEvent
import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.RendererSetupErrorListener
import com.mapbox.maps.renderer.egl.EGLCore
import executors.SerialExecutor
import fragments.FragmentStateHolder
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.Callable
import localstore.LocalStore
import localstore.LocalStoreListTask
import localstore.LocalStoreTask
import localstore.SqlitePersistence
import logging.Logger
import model.DocumentKey
import mutation.Mutation
import mutation.MutationBatch
import network.NetworkStateCallback
import observers.StreamObserver
import registry.Registry
import remote.ConnectivityReceiver
import remote.HeaderWhitelist
import remote.Reachability
import remote.RemoteStore
import remote.ServerStream
import remote.StreamState
import replies.ReplyHandler
import rpc.CallStatus
import rpc.HeaderKey
import rpc.Headers
import scheduling.Lockable
import scheduling.SemaphoreLock
import scheduling.ThrottledRunner
import states.StateCodes
import tracking.ListenerTracker
import webview.JsChannel
import webview.ReplyAdapter

/** Runs one of several small tasks, chosen by [kind], on [first] and [second]. */
class DispatchRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    /**
     * Takes the completion source first but stores it as second, so the branches that read second
     * as a TaskCompletionSource (0, 2, 12 and 27) receive it.
     */
    constructor(source: TaskCompletionSource<*>, o: Any?, kind: Int) : this(kind, o, source)

    /**
     * The generic casts below cannot be checked at run time, because the operands are stored as
     * Any?.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind not matched below, including negative numbers and numbers above 28, falls to
        // the else branch, which expects first to be a ThrottledRunner.
        when (kind) {
            0 -> {
                val completion = second as TaskCompletionSource<Any?>
                val firestore = first as FirebaseFirestore
                // The completion gets null only if clearing returns normally. A StoreException is
                // passed to the completion instead, while any other exception escapes run() and
                // leaves the task unsettled.
                try {
                    SqlitePersistence.clearPersistence(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    completion.setResult(null)
                } catch (e: StoreException) {
                    completion.setException(e)
                }
            }
            1 -> {
                val hub = (first as EventRegistration).hub
                hub.dispatcher.post(second as Event)
            }
            2 -> {
                // If ensureInitialized throws, the completion is not settled and finish() is not
                // called. Otherwise the completion is settled before finish() runs.
                Checks.ensureInitialized()
                (second as TaskCompletionSource<Any?>).setResult(null)
                (first as Registry).finish()
            }
            3 -> {
                val listeners = first as TaskListenerImpl
                val listener = second
                Preconditions.checkNotNull(listener)
                // All three removals happen under the task's sync object, so other code holding
                // that lock never sees the listener in one collection but not in another. Removing
                // a listener that is absent is harmless.
                synchronized(listeners.task.syncObject) {
                    listeners.handlerMap.remove(listener)
                    listeners.listenerQueue.remove(listener)
                    ListenerTracker.instance.remove(listener)
                }
            }
            // Kinds 4 to 11 pass both operands unchanged to static helpers.
            4 -> LifecycleMonitorAndroid.b(first as Map.Entry<Any?, Any?>, second as LifecycleState)
            5 -> LifecycleUtils.c(first as StateCallback, second as LifecycleState)
            6 -> AndroidBatteryMonitor.a(first as BatteryMonitorObserver, second as Expected<*, *>)
            7 -> AndroidMovementMonitor.a(first as MovementModeObserver, second as MovementInfo)
            8 -> LoggingController.a(first as LoggingLevel, second as String)
            9 -> MapboxRenderThread.e(first as MapboxRenderThread, second as RenderEvent)
            10 -> EGLCore.a(first as HashSet<Any?>, second as RendererError)
            11 -> EGLCore.b(first as LinkedList<Any?>, second as RendererSetupErrorListener)
            12 -> {
                val syncEngine = (first as FirestoreClient).syncEngine
                // This only warns; the completion is still queued below and waits until writes
                // drain.
                if (!syncEngine.remoteStore.networkEnabled) {
                    Logger.log(
                        1, "C",
                        "The network is disabled. The task returned by 'awaitPendingWrites()' will not complete until the network is enabled."
                    )
                }
                val batchId = syncEngine.localStore.mutationQueue.lastBatchId()
                val completion = second as TaskCompletionSource<Any?>
                // A result of -1 from lastBatchId means no batch is queued, so there is nothing to
                // wait for and the task completes at once.
                if (batchId == -1) {
                    completion.setResult(null)
                } else {
                    // Otherwise the completion is added to a list keyed by the latest batch id,
                    // and the list is created on first use. For example, two calls made while
                    // batch 7 is the last one both end up in pendingWrites[7].
                    val pendingWrites = syncEngine.pendingWrites
                    if (!pendingWrites.containsKey(batchId)) {
                        pendingWrites.put(batchId, ArrayList<Any?>())
                    }
                    (pendingWrites.get(batchId) as MutableList<Any?>).add(completion)
                }
            }
            13 -> {
                val client = first as FirestoreClient
                Checks.checkState("SyncEngine not yet initialized", client.syncEngine != null)
                val user = second as User
                Logger.log(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
                val syncEngine = client.syncEngine
                // Comparing before assigning lets a repeated credential for the same user skip the
                // cancellation and reload below, while the streams are still restarted.
                val sameUser = syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                if (!sameUser) {
                    // Pending write tasks of the previous user can no longer complete
                    val pendingWrites = syncEngine.pendingWrites
                    val iterator = pendingWrites.entries.iterator()
                    while (iterator.hasNext()) {
                        for (source in (iterator.next() as Map.Entry<*, *>).value as List<TaskCompletionSource<Any?>>) {
                            source.setException(
                                StoreException(
                                    "'waitForPendingWrites' task is cancelled due to User change.",
                                    StoreErrorCode.CANCELLED
                                )
                            )
                        }
                    }
                    // Clearing the map after failing every waiter makes sure none of those sources
                    // is left in it.
                    pendingWrites.clear()
                    val localStore = syncEngine.localStore
                    // Batches are read before handleUserChange. This way, documents touched by the
                    // previous user's queued writes are refreshed along with those of the new
                    // user.
                    val oldBatches = localStore.mutationQueue.allBatches()
                    localStore.handleUserChange(user)
                    val indexTask = LocalStoreTask(localStore, 0)
                    val persistence = localStore.persistence
                    // The index manager starts before the mutation queue, each in its own
                    // transaction, and newBatches is read only after both have run.
                    persistence.runTransaction("Start IndexManager", indexTask)
                    persistence.runTransaction("Start MutationQueue", LocalStoreTask(localStore, 1))
                    val newBatches = localStore.mutationQueue.allBatches()
                    // Keys from both batch lists are merged into one set. If the old user wrote a
                    // and b and the new user wrote b, the lookup asks for {a, b}.
                    var keys = DocumentKey.emptyKeySet
                    for (batches in Arrays.asList(oldBatches, newBatches)) {
                        for (batch in batches as List<*>) {
                            for (mutation in (batch as MutationBatch).mutations as List<Mutation>) {
                                keys = keys.insert(mutation.key)
                            }
                        }
                    }
                    syncEngine.emitNewSnapshots(localStore.localDocuments.getDocuments(keys), null)
                }
                val remoteStore = syncEngine.remoteStore
                // This uses the same restart order as kind 26. Both streams are reset between stop
                // and start, so startStreams works on freshly reset streams.
                if (remoteStore.networkEnabled) {
                    Logger.log(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.networkEnabled = false
                    remoteStore.stopStreams()
                    remoteStore.stateTracker.updateState(1)
                    remoteStore.writeStream.reset()
                    remoteStore.watchStream.reset()
                    remoteStore.startStreams()
                }
            }
            14 -> {
                val localStore = (first as FirestoreClient).localStore
                val task = LocalStoreListTask(localStore, second as ArrayList<*>, 1)
                localStore.persistence.runTransaction("Configure indexes", task)
            }
            // Removing a listener that is not registered leaves the set unchanged.
            15 -> (((first as FirestoreClient).eventManager.listeners) as HashSet<Any?>).remove(second as ChangeListener)
            16 -> {
                val listeners = (first as FirestoreClient).eventManager.listeners as HashSet<Any?>
                val listener = second as QueryListener
                // The listener is added before onEvent(null, null), so it is already registered
                // when that first call arrives. Adding the same instance twice leaves a single
                // entry.
                listeners.add(listener)
                listener.onEvent(null, null)
            }
            17 -> {
                val state = (first as FragmentStateHolder).state
                (second as androidx.fragment.app.I_2).a(state)
            }
            18 -> {
                val bundleCache = (first as LocalStore).bundleCache
                val metadata = second as BundleMetadata
                // When mode is 12, the store is used as a HashMap keyed by bundle id. Any other
                // mode writes a row through SqlitePersistence.
                when (bundleCache.mode) {
                    12 -> (bundleCache.store as HashMap<Any?, Any?>).put(metadata.bundleId, metadata)
                    else -> {
                        val schemaVersion = metadata.schemaVersion
                        // The create time is split into separate seconds and nanos columns.
                        val createTime = metadata.createTime.value
                        val seconds = createTime.seconds
                        val nanos = createTime.nanos
                        val totalDocuments = metadata.totalDocuments
                        val totalBytes = metadata.totalBytes
                        (bundleCache.store as SqlitePersistence).execute(
                            "INSERT OR REPLACE INTO bundles (bundle_id, schema_version, create_time_seconds, create_time_nanos, total_documents, total_bytes) VALUES (?, ?, ?, ?, ?, ?)",
                            metadata.bundleId, schemaVersion, seconds, nanos, totalDocuments, totalBytes
                        )
                    }
                }
            }
            19 -> (first as LocalStore).mutationQueue.updateStreamToken(second as ByteString)
            20 -> {
                val task = second as Runnable
                val executor = first as SerialExecutor
                // scheduleNext runs in finally, so the executor moves on even when the task
                // throws. The exception still propagates out of run().
                try {
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            21 -> {
                val reply = ReplyHandler(28)
                val channel = first as JsChannel
                val api = channel.api
                val message = second as String
                val registrar = api.registrar
                val codec = registrar.codec()
                // Sends the channel and the message as a two-element list on the named channel.
                // Any reply goes to the ReplyHandler through the ReplyAdapter.
                ChannelBridge(
                    registrar.messenger as MessageSink,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null
                ).send(listOf(channel, message), ReplyAdapter(reply, 12))
            }
            22 -> {
                val observer = first as StreamObserver
                // Header names are collected only when debug logging is on, so otherwise this
                // branch does no work.
                if (Logger.isDebugEnabled()) {
                    val map = HashMap<String, String?>()
                    val headers = second as Headers
                    val set: Set<String>
                    // An empty header block yields an empty set. Otherwise names are decoded from
                    // bytes as ISO-8859-1 into a read-only set.
                    if (headers.size == 0) {
                        set = Collections.emptySet()
                    } else {
                        val set1 = HashSet<String>(headers.size)
                        for (i1 in 0 until headers.size) {
                            set1.add(String(headers.name(i1), Charsets.ISO_8859_1))
                        }
                        set = Collections.unmodifiableSet(set1)
                    }
                    for (s in set) {
                        // Names are lowercased with Locale.ENGLISH so that the default locale
                        // cannot change letters before the lookup. For example, X-Foo is logged
                        // only if x-foo is in loggedHeaders.
                        if (HeaderWhitelist.loggedHeaders.contains(s.lowercase(Locale.ENGLISH))) {
                            val marshaller = Headers.asciiMarshaller
                            map.put(s, headers.get(HeaderKey(s, marshaller)) as String?)
                        }
                    }
                    // Nothing is logged when no received header is in the list.
                    if (!map.isEmpty()) {
                        val stream = observer.stream as ServerStream
                        val simpleName = stream.javaClass.simpleName
                        Logger.log(1, simpleName, "(%x) Stream received headers: %s", System.identityHashCode(stream), map)
                    }
                }
            }
            23 -> {
                val observer = first as StreamObserver
                val status = second as CallStatus
                // A normal close is logged at level 1 and any other status at level 2, both tagged
                // with the stream's class name and identity hash.
                val ok = status.isOk()
                val stream = observer.stream as ServerStream
                if (ok) {
                    Logger.log(1, stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                } else {
                    Logger.log(
                        2, stream.javaClass.simpleName, "(%x) Stream closed with status: %s.",
                        System.identityHashCode(stream), status
                    )
                }
                // The check runs after logging, so a close on a stream that was never started is
                // still logged before the check fails. The stream is then closed in the Error
                // state with the server's status, even when that status is OK.
                Checks.checkState("Can't handle server close on non-started stream!", stream.isStarted())
                stream.close(StreamState.Error, status)
            }
            // Unregisters the network callback from the ConnectivityManager held in the bridge's
            // second field, while kind 25 unregisters the receiver from the Context in its first
            // field.
            24 -> ((first as ChannelBridge).second as ConnectivityManager).unregisterNetworkCallback(second as NetworkStateCallback)
            25 -> ((first as ChannelBridge).first as Context).unregisterReceiver(second as ConnectivityReceiver)
            26 -> {
                val remoteStore = first as RemoteStore
                val reachable = Reachability.REACHABLE
                val status = second as Reachability
                val isReachable = status.equals(reachable)
                val tracker = remoteStore.stateTracker
                // The restart is skipped when StateCodes.matches pairs REACHABLE with state 2 or
                // UNREACHABLE with state 3, or when the network is disabled. For example,
                // REACHABLE while the state is 3 restarts the streams.
                if ((!isReachable || !StateCodes.matches(tracker.state, 2)) &&
                    (!status.equals(Reachability.UNREACHABLE) || !StateCodes.matches(tracker.state, 3)) &&
                    remoteStore.networkEnabled
                ) {
                    Logger.log(1, "RemoteStore", "Restarting streams for network reachability change.")
                    remoteStore.networkEnabled = false
                    remoteStore.stopStreams()
                    tracker.updateState(1)
                    remoteStore.writeStream.reset()
                    remoteStore.watchStream.reset()
                    remoteStore.startStreams()
                }
            }
            27 -> {
                val completion = second as TaskCompletionSource<Any?>
                val callable = first as Callable<*>
                try {
                    // On success the callable's value settles the completion. On failure the
                    // exception is set and also rethrown wrapped in RuntimeException, so whoever
                    // runs this sees it too.
                    completion.setResult(callable.call())
                } catch (e1: Exception) {
                    completion.setException(e1)
                    throw RuntimeException(e1)
                }
            }
            28 -> {
                val task = first as Runnable
                val lock = second as Lockable
                // The permit is released in finally, so a task that throws still frees the
                // semaphore. The lock must be a SemaphoreLock or the cast fails after the task has
                // run.
                try {
                    task.run()
                } finally {
                    (lock as SemaphoreLock).semaphore.release()
                }
            }
            else -> {
                val runner = first as ThrottledRunner
                // The timestamp is recorded before the runnable starts, so it marks the start of
                // the latest run even if the runnable throws.
                runner.lastRunMillis = Date().time
                (second as Runnable).run()
            }
        }
    }
}
