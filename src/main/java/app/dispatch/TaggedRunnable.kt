/*
 * Runs one short action chosen by an integer tag, casting the single payload to the type that case
 * expects. The actions include emitting connectivity state, completing or failing callbacks,
 * sending lifecycle events, loading font metadata and running periodic local-store maintenance.
 * Payload and tag are fixed at construction, so one instance can be posted to an executor, handler
 * or work queue and run later. Cases 19 and 20 repeat themselves by enqueuing a new instance with
 * the same payload and tag after a delay. A payload of the wrong type for its tag fails with
 * ClassCastException at the cast.
 */
package app.dispatch

import android.net.ConnectivityManager
import android.os.Trace

import androidx.activity.ReportFullyDrawnExecutorImpl
import androidx.activity.o_2
import androidx.fragment.app.B_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import app.bridge.CallbackAdapter

import auth.User

import chooser.ChooserController

import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageTask
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager

import common.Composite
import common.ResultForwarder

import concurrency.JobState

import connectivity.ConnectivityReceiver

import core.CompositeTask
import core.Transaction

import credentials.ResultCallback

import emoji.FontMetadataLoader

import entries.EntryOwner

import errors.SelectorLaunchException

import files.BufferMapper

import functional.Transform

import functions.LambdaSupplier

import io.flutter.embedding.engine.FlutterJNI

import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledFuture

import jobs.DelayedJob

import listeners.TaggedListener

import local.Backfiller
import local.GarbageCollector
import local.GcSettings
import local.RowConsumer
import local.SqlStore
import local.TaskAdapter

import logging.Logger

import messaging.Codec
import messaging.EventEmitter

import migration.MigrationTask

import network.NetworkTypes

import push.FailureHandler
import push.TokenRequest

import remote.OnlineStateTracker
import remote.RemoteClient
import remote.RemoteStream
import remote.StreamCallback
import remote.StreamState
import remote.StreamTask

import scheduling.TimerKind
import scheduling.WorkQueue

import selector.SelectorController

import streams.StreamEvent

import support.Lists
import support.TraceNames

import tasks.FontPrefetch
import tasks.GarbageCollectionScheduler

import timers.DelayedAction

import typeface.TypefaceFactory

import ui.ScreenController

import util.Utils

import webview.ApiRegistrar
import webview.InstanceManager
import webview.ReplyHandler

/**
 * Runnable that picks one of several small tasks by [tag] and runs it on [payload].
 */
class TaggedRunnable(
    @JvmField val payload: Any,
    @JvmField val tag: Int
) : Runnable {

    /**
     * Builds an instance whose payload is the map entry and whose tag is 6, which is the map-entry
     * case in run(); the owner argument is not stored.
     */
    constructor(entry: Map.Entry<*, *>, unused: EntryOwner) : this(entry, 6)

    /**
     * Each branch returns or throws right after its action, so no case falls through to another.
     * Any tag not listed from 0 to 28 reaches the else branch, which treats the payload as a
     * DelayedAction.
     */
    override fun run() {
        when (tag) {
            0 -> {
                (payload as StreamCallback).javaClass
                return
            }

            1 -> {
                // Reads the capabilities of the currently active network and emits the type
                // derived from them. Whatever getNetworkCapabilities yields, possibly null, goes
                // straight to fromCapabilities without a check.
                val receiver = payload as ConnectivityReceiver
                val holder = receiver.connectivity
                val events = receiver.events
                val service = holder.manager
                val connectivityManager = service as ConnectivityManager
                val capabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.activeNetwork
                )
                events.emit(NetworkTypes.fromCapabilities(capabilities))
                return
            }

            2 -> {
                val client = payload as FontPrefetch
                (client.host.jni as FlutterJNI).prefetchDefaultFontManager()
                return
            }

            3 -> {
                // Fetches the current token, then chains the adapter with tag 4 on the runner's
                // executor, so it runs only on success. A failure of either the token task or the
                // chained task is reported through FailureHandler on the request's own executor.
                val requestMessage = payload as TokenRequest
                val runner = requestMessage.client
                val existingToken = runner.tokenSource.getToken()
                val continuation = CallbackAdapter(runner, 4)
                existingToken
                    .onSuccessTask(
                        runner.executor,
                        continuation
                    )
                    .addOnFailureListener(
                        requestMessage.executor,
                        FailureHandler(requestMessage, 0)
                    )
                return
            }

            4 -> {
                (payload as ResultCallback).onResult(null)
                return
            }

            5 -> {
                val call = payload as ResultForwarder
                (call.target as methodchannel.ChannelResult).notImplemented()
                return
            }

            6 -> {
                val entry = payload as Map.Entry<*, *>
                // The non-null assertion makes a null key fail with NullPointerException before
                // the ClassCastException below, so this case never returns normally.
                entry.key!!
                // the key can never be of the expected type here
                throw ClassCastException()
            }

            7 -> {
                val sink = payload as SelectorController
                // Cases 7 and 8 do the same thing for two controller types: they fail the
                // controller's pending callback with a SelectorLaunchException and show no UI.
                val future = sink.callback()
                future.onError(
                    SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."
                    )
                )
                return
            }

            8 -> {
                val sink = payload as ChooserController
                val future = sink.callback()
                future.onError(
                    SelectorLaunchException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."
                    )
                )
                return
            }

            9 -> {
                (payload as EventEmitter).emit(null)
                return
            }

            10 -> {
                (payload as B_2).invalidateMenu()
                return
            }

            11 -> {
                val executor = payload as ReportFullyDrawnExecutorImpl
                // Runs the pending report callback at most once. The field is cleared only after
                // the callback has run, so if run() throws, the field stays set.
                val runnable = executor.currentRunnable
                if (runnable != null) {
                    runnable.run()
                    executor.currentRunnable = null
                }
                return
            }

            12 -> {
                o_2.a(payload as o_2)
                return
            }

            13 -> {
                val dispatcher = payload as ProcessLifecycleOwner
                // A pause is sent only when no activity is resumed. A stop is sent only when none
                // is started and pauseSent is true, whether it was set here or on an earlier run,
                // so ON_STOP never comes before a pause. Example: resumed 0 and started 1 gives
                // ON_PAUSE only; resumed 0 and started 0 gives ON_PAUSE, then ON_STOP.
                val resumed = dispatcher.resumedCounter
                val owner = dispatcher.registry
                if (resumed == 0) {
                    dispatcher.pauseSent = true
                    owner.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (dispatcher.startedCounter == 0 && dispatcher.pauseSent) {
                    owner.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    dispatcher.stopSent = true
                }
                return
            }

            14 -> {
                val storageTask = payload as StorageTask
                // The finally block makes ensureFinalState run even when the task body throws, and
                // the exception still propagates afterwards.
                try {
                    storageTask.run()
                } finally {
                    storageTask.ensureFinalState()
                }
                return
            }

            15 -> {
                NativeMapImpl.a(payload as NativeMapImpl)
                return
            }

            16 -> {
                FpsManager.a(payload as FpsManager)
                return
            }

            17 -> {
                // Builds a transaction over the client's datastore and hands it to the update
                // function. A TaggedListener with tag 7 is attached on the queue's executor and
                // receives the operation and the transaction when the returned task completes,
                // whether it succeeded or failed.
                val operation = payload as CompositeTask
                val client = operation.source as RemoteClient
                val transaction = Transaction(client.datastore)

                val queue = operation.queue as WorkQueue
                val updateFunction = operation.function as Transform
                val future = updateFunction.apply(transaction) as Task<Any?>

                future.addOnCompleteListener(
                    queue.executor,
                    TaggedListener(7, operation, transaction)
                )
                return
            }

            18 -> {
                val task = payload as FontMetadataLoader
                // Returns early if no callback is registered. The lock is released before the
                // fetch, so the network and file work below runs without holding it.
                synchronized(task.lock) {
                    if (task.callback == null) {
                        return
                    }
                }
                try {
                    val font = task.fetchFont()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(task.lock) {}
                    }
                    // Any non-zero code, 2 included, aborts with a RuntimeException that the catch
                    // below reports through onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // Each nested trace section is closed in its own finally, so beginSection and
                    // endSection stay balanced even when typeface creation, file mapping or
                    // metadata parsing throws.
                    val outcome = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val ctx = task.context
                        val fonts = arrayOf(font)
                        val factory = TypefaceFactory.impl
                        Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                        val style = 0
                        val typeface = try {
                            factory.createFromFontInfo(ctx, fonts, style)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = BufferMapper.mapFile(task.context, font.uri)
                        // Both the mapped buffer and the typeface must be non-null; if either is
                        // missing, the load fails.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val repo = Utils.readMetadata(buffer)
                            Composite(typeface, repo)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while loading ran; if it is null, the outcome is dropped. cleanUp runs on
                    // both the success and the failure path.
                    synchronized(task.lock) {
                        val future = task.callback
                        if (future != null) {
                            future.onLoaded(outcome)
                        }
                    }
                    task.cleanUp()
                    return
                } catch (err: Throwable) {
                    synchronized(task.lock) {
                        val future = task.callback
                        if (future != null) {
                            future.onFailed(err)
                        }
                    }
                    task.cleanUp()
                    return
                }
            }

            19 -> {
                val job = payload as DelayedJob
                // Runs one index backfill in a named persistence transaction and logs how many
                // documents it wrote. It then enqueues a new instance with the same job and tag 19
                // after Backfiller.delayMs, storing the returned handle in job.current.
                val backfiller = job.owner as Backfiller
                val args = arrayOfNulls<Any>(1)
                val persistence = backfiller.persistence
                val backfillTask = TaskAdapter(backfiller, 0)
                val result = persistence.runTransaction("Backfill Indexes", backfillTask)
                // The transaction result is cast to Int; any other result type throws here, before
                // logging and rescheduling, so no next run is enqueued.
                args[0] = result as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", *args)
                val delay = Backfiller.delayMs
                val timerKind = TimerKind.INDEX_BACKFILL
                job.current = (job.source as WorkQueue).enqueueAfterDelay(timerKind, delay, TaggedRunnable(job, 19))
                return
            }

            20 -> {
                // Follows the same self-rescheduling pattern as tag 19. It collects garbage in a
                // transaction using the scheduler's settings, marks hasRun, and enqueues the next
                // run after GcSettings.delayMs, keeping the handle in gcTask.
                val scheduler = payload as GarbageCollectionScheduler
                val collector = scheduler.collector as GarbageCollector
                val settings = scheduler.settings as GcSettings
                collector.persistence.runTransaction(
                    "Collect garbage",
                    LambdaSupplier(
                        10,
                        collector,
                        settings
                    )
                )
                scheduler.hasRun = true
                val queue = scheduler.queue as WorkQueue
                val timerKind = TimerKind.GARBAGE_COLLECTION
                scheduler.gcTask = queue.enqueueAfterDelay(timerKind, GcSettings.delayMs, TaggedRunnable(scheduler, 20))
                return
            }

            21 -> {
                // A one-element array lets RowConsumer set the flag from inside the per-row
                // callback.
                val found = arrayOf<Boolean>(false)
                val db = (payload as MigrationTask).store as SqlStore
                db.query(
                    "SELECT migration_name FROM data_migrations"
                ).forEach(RowConsumer(found, 1))
                // The overlay rebuild runs only when RowConsumer set found[0] while scanning the
                // migration rows.
                if (found[0]) {
                    val uids = HashSet<String>()
                    val cursor = db.query(
                        "SELECT DISTINCT uid FROM mutation_queues"
                    ).startCursor()
                    // The cursor is closed on both paths. On error, it is closed and any close
                    // failure is attached as suppressed before the original error is rethrown;
                    // otherwise it is closed after the loop.
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (error: Throwable) {
                        try {
                            cursor.close()
                        } catch (closeError: Throwable) {
                            error.addSuppressed(closeError)
                        }
                        throw error
                    }
                    cursor.close()
                    // For each user, the keys of every batch in that user's mutation queue are
                    // gathered into one set and the remote documents for those keys are loaded.
                    // The composite built from the remote documents, queue, overlay cache and
                    // index manager then recalculates from them.
                    for (uid in uids) {
                        val user = User(uid)
                        val mutationQueue = db.mutationQueue(
                            user, db.indexManager(user)
                        )

                        val keys = HashSet<Any?>()
                        val batches = (mutationQueue as CompositeTask).allBatches()

                        val iterator = batches.iterator()
                        while (iterator.hasNext()) {
                            val batch = iterator.next()
                            keys.addAll(batch.keys())
                        }
                        val overlayCache = db.overlayCache(user)
                        val indexManager = db.indexManager(user)
                        val remoteDocuments = db.remoteDocuments
                        Composite(remoteDocuments, mutationQueue, overlayCache, indexManager, 11).recalculate(
                            remoteDocuments.getAll(keys)
                        )
                    }
                    // The migration row is deleted only after every user has been processed, so an
                    // exception inside the loop leaves the row in place.
                    db.execute(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS"
                    )
                }
                return
            }

            22 -> {
                val controller = payload as ScreenController
                // Removes every queued callback and message on the handler before clearing pending
                // work, so nothing posted earlier still runs when primary and secondary are
                // released.
                val handler = controller.handler
                handler.removeCallbacksAndMessages(null)
                val pending = controller.pending
                pending.clear()
                controller.release(controller.primary)
                controller.release(controller.secondary)
                return
            }

            23 -> {
                (payload as io.flutter.plugin.platform.q_2).f(false)
                return
            }

            24 -> {
                val manager = payload as InstanceManager
                // While the manager is not stopped, this drains every weak reference the garbage
                // collector has enqueued. Each reference still mapped to an identifier is removed
                // from both instance maps, and a removeStrongReference message for that id is sent
                // through the messenger. After draining, the release task is posted again after
                // cleanupInterval, so polling continues until stopped is set.
                if (!manager.stopped) {
                    while (true) {
                        val weakKey = manager.referenceQueue.poll() as WeakReference<*>? ?: break
                        val removed = manager.identifiersByReference.remove(
                            weakKey as WeakReference<Any?>?
                        )
                        val objId = removed as Long?
                        if (objId != null) {
                            manager.weakInstances.remove(objId)
                            manager.strongInstances.remove(objId)
                            val reply = ReplyHandler(0, objId)
                            val registrar = manager.listener.registrar as ApiRegistrar
                            val codec = ApiRegistrar.codec.get() as Codec
                            val messenger = registrar.messenger
                            Composite(
                                messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec,
                                null
                            ).send(Lists.singletonOf(objId), TaskAdapter(reply, 2))
                        }
                    }
                    val releaseTask = manager.releaseTask
                    manager.handler.postDelayed(releaseTask, manager.cleanupInterval)
                    return
                }
                return
            }

            25 -> {
                val event = payload as StreamEvent
                val stream = event.stream as RemoteStream
                val args = arrayOfNulls<Any>(1)
                // The log tag is the stream's runtime class name. The identity hash, printed in
                // hex, tells stream instances apart.
                val tag = stream.javaClass.simpleName

                val hash = System.identityHashCode(stream)
                args[0] = hash
                Logger.log(1, tag, "(%x) Stream is open", *args)
                // Marks the stream open and resets its backoff. A health-check task is scheduled
                // only if none is already pending, so repeated opens do not stack timers.
                stream.currentState = StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheck == null) {
                    val healthCheck = StreamTask(stream, 1)
                    stream.healthCheck = stream.queue.enqueueAfterDelay(
                        TimerKind.HEALTH_CHECK_TIMEOUT,
                        RemoteStream.healthCheckTimeoutMs,
                        healthCheck
                    )
                }
                return
            }

            26 -> {
                val tracker = payload as OnlineStateTracker
                // The timer field is cleared first because this run is the timer firing. The check
                // then asserts the tracker is still in state 1, after which state 3 is set and
                // broadcast.
                tracker.onlineStateTimer = null
                Utils.check(
                    "Timer should be canceled if we transitioned to a different state.",
                    tracker.state == 1
                )
                tracker.logClientOfflineWarningIfNecessary("Backend didn't respond within 10 seconds\n")
                tracker.setAndBroadcastState(3)
                return
            }

            27 -> {
                // Always throws. An OutOfMemoryError is rethrown as a new OutOfMemoryError with
                // explanatory text and the original as its cause; any other Throwable is wrapped
                // in a RuntimeException.
                val error = payload as Throwable
                if (error is OutOfMemoryError) {
                    val msg = "Firestore (26.0.2) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data."
                    val errorWithCause = OutOfMemoryError(msg)
                    errorWithCause.initCause(error)
                    throw errorWithCause
                }
                throw RuntimeException("Internal error in Cloud Firestore (26.0.2).", error)
            }

            28 -> {
                val future = payload as DelayedJob
                val queue = future.owner
                (queue as WorkQueue).verifyOnQueue()
                val pollingFuture = future.source as ScheduledFuture<*>?
                if (pollingFuture != null) {
                    future.markDone()
                    val runnable = future.current as Runnable
                    runnable.run()
                }
                return
            }

            else -> {
                val call = payload as DelayedAction
                // Cancels the scheduled handle only if its job is neither cancelled nor completed.
                // pending is cleared in every case, including when no handle was set.
                val scheduled = call.handle
                if (scheduled != null) {
                    val handle = scheduled.job as JobState
                    if (!handle.cancelled && !handle.completed) {
                        scheduled.cancel()
                    }
                }
                call.pending = null
                return
            }
        }
    }
}
