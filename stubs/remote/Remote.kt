// Stand-in for Firestore's remote store, its gRPC streams and its connectivity/online-state tracking.
package remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import firestorecore.Datastore
import jobs.DelayedJob
import localstore.LocalStore
import rpc.CallStatus
import scheduling.WorkQueue

typealias RemoteStream = ServerStream

typealias RemoteClient = RemoteStore

open class RemoteStore(
    @JvmField val datastore: Datastore,
    @JvmField val localStore: LocalStore,
    @JvmField val writeStream: ServerStream,
    @JvmField val watchStream: ServerStream,
    @JvmField val stateTracker: OnlineStateTracker
) {
    @JvmField var networkEnabled = false

    @JvmField val listenTargets = HashMap<Int, Any?>()

    val canUseNetwork: Boolean
        get() = networkEnabled

    fun stopStreams() {
        watchStream.stop()
        writeStream.stop()
    }

    fun startStreams() {
        networkEnabled = true
        // The watch stream starts on listen targets alone; Firestore also requires that it is not
        // already started.
        if (listenTargets.isNotEmpty()) {
            watchStream.start()
        } else {
            stateTracker.updateState(1)
        }
        if (localStore.mutationQueue.lastBatchId() != -1) {
            writeStream.start()
        }
    }
}

enum class StreamState { Initial, Starting, Open, Healthy, Error, Backoff }

interface StreamCallback {
    fun onClose(status: CallStatus)
}

/** A plain stand-in stream: it records what is done to it in [events]. */
open class ServerStream(@JvmField val queue: WorkQueue, @JvmField val listener: StreamCallback?) {
    @JvmField var currentState = StreamState.Initial
    @JvmField val backoff = Backoff(1_000L, 60_000L)
    @JvmField var healthCheck: DelayedJob? = null
    @JvmField val events = ArrayList<String>()

    fun isStarted(): Boolean =
        currentState == StreamState.Starting || currentState == StreamState.Open ||
            currentState == StreamState.Healthy || currentState == StreamState.Backoff

    // After an error the start waits for the next back-off delay.
    fun start() {
        if (currentState == StreamState.Error) {
            currentState = StreamState.Backoff
            events.add("backoff ${backoff.nextDelayMs()}")
        } else {
            currentState = StreamState.Starting
            events.add("start")
        }
    }

    fun stop() {
        if (isStarted()) close(StreamState.Initial, CallStatus.OK)
    }

    fun reset() {
        currentState = StreamState.Initial
        backoff.reset()
        events.add("reset")
    }

    fun close(state: StreamState, status: CallStatus) {
        healthCheck?.cancel()
        healthCheck = null
        if (state != StreamState.Error) backoff.reset()
        currentState = state
        events.add("close $state $status")
        listener?.onClose(status)
    }

    class Backoff(private val initialDelayMs: Long, private val maxDelayMs: Long) {
        @JvmField var currentDelayMs = 0L

        fun reset() {
            currentDelayMs = 0L
        }

        /**
         * No jitter: calls give 0, 1000, 1500, 2250 and so on up to 60000, while Firestore's
         * backoff adds random jitter.
         */
        fun nextDelayMs(): Long {
            val delay = currentDelayMs
            currentDelayMs = if (delay == 0L) initialDelayMs else minOf(delay * 3 / 2, maxDelayMs)
            return delay
        }
    }

    companion object {
        @JvmField val healthCheckTimeoutMs = 10_000L
    }
}

class WriteStream(queue: WorkQueue, listener: StreamCallback?) : ServerStream(queue, listener)

class WatchStream(queue: WorkQueue, listener: StreamCallback?) : ServerStream(queue, listener)

/** Delayed stream work; kind 1 is the health-check timeout. */
class StreamTask(@JvmField val stream: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val target = stream as ServerStream
                if (target.currentState == StreamState.Open) target.currentState = StreamState.Healthy
                target.healthCheck = null
            }
        }
    }
}

/** The client's online state: 1 = UNKNOWN, 2 = ONLINE, 3 = OFFLINE, and the timer that waits for it. */
class OnlineStateTracker {
    @JvmField var state: Int = 1

    @JvmField var onlineStateTimer: Any? = null

    fun updateState(state: Int) = setAndBroadcastState(state)

    /**
     * Only stores the state; Firestore's tracker also calls its online-state callback when the
     * state changes.
     */
    fun setAndBroadcastState(state: Int) {
        this.state = state
    }

    /**
     * Logs on every call; Firestore's tracker warns once until the client is online again.
     */
    fun logClientOfflineWarningIfNecessary(message: String) {
        Log.w("OnlineStateTracker", message)
    }
}

enum class Reachability { REACHABLE, UNREACHABLE }

class ConnectivityReceiver(private val callback: (Reachability) -> Unit) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        callback(if (info != null && info.isConnected) Reachability.REACHABLE else Reachability.UNREACHABLE)
    }
}

object HeaderWhitelist {
    @JvmField val loggedHeaders: Set<String> = setOf(
        "date", "x-google-backends", "x-google-netmon-label", "x-google-service", "x-google-gfe-request-trace"
    )
}
