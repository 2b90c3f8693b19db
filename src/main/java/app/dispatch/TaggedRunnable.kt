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
     * This constructor always uses tag 6, so run() always throws for it.
     */
    constructor(entry: Map.Entry<*, *>, unused: EntryOwner) : this(entry, 6)

    override fun run() {
        when (tag) {
            0 -> {
                (payload as StreamCallback).javaClass
                return
            }

            1 -> {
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
                // A null key throws a NullPointerException here, before the ClassCastException
                // below.
                entry.key!!
                // the key can never be of the expected type here
                throw ClassCastException()
            }

            7 -> {
                val sink = payload as SelectorController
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
                val operation = payload as CompositeTask
                val client = operation.source as RemoteClient
                val callback = Transaction(client.datastore)

                val applied = operation.queue as WorkQueue
                val applyMethod = operation.function as Transform
                val apply = applyMethod.apply(callback)
                val future = apply as Task<Any?>

                future.addOnCompleteListener(
                    applied.executor,
                    TaggedListener(7, operation, callback)
                )
                return
            }

            18 -> {
                val task = payload as FontMetadataLoader
                val taskLock = task.lock
                synchronized(taskLock) {
                    val pending = task.callback
                    if (pending == null) {
                        return
                    }
                }
                try {
                    val logic = task.fetchFont()
                    val res = logic.resultCode
                    // A result code of 2 only takes and releases the lock before the code is
                    // checked against 0, so it still ends up thrown as a failure below.
                    if (res == 2) {
                        synchronized(task.lock) {}
                    }
                    if (res != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($res)")
                    }
                    // The outer trace section opened here is closed in the finally at the bottom,
                    // so every beginSection is paired with an endSection even when a step throws.
                    val outcome = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val ctx = task.context
                        val arr = arrayOf(logic)
                        val obj = TypefaceFactory.impl
                        Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                        val id = 0
                        // The inner trace section is closed as soon as createFromFontInfo returns
                        // or throws, before the font file is mapped.
                        val resources = try {
                            obj.createFromFontInfo(ctx, arr, id)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = BufferMapper.mapFile(task.context, logic.uri)
                        // A null typeface or an unmapped buffer both count as a failure and go to
                        // onFailed through the catch below.
                        if (buffer == null || resources == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val repo = Utils.readMetadata(buffer)
                            Composite(resources, repo)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font was loading. If it is null, the result is dropped, but
                    // cleanUp still runs.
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
                val op = job.owner as Backfiller
                val builder = arrayOfNulls<Any>(1)
                val query = op.persistence
                val taskType = TaskAdapter(op, 0)
                val result = query.runTransaction("Backfill Indexes", taskType)
                builder[0] = result as Int
                Logger.log(1, "IndexBackfiller", "Documents written: %s", *builder)
                val delay = Backfiller.delayMs
                val et = TimerKind.INDEX_BACKFILL
                job.current = (job.source as WorkQueue).enqueueAfterDelay(et, delay, TaggedRunnable(job, 19))
                return
            }

            20 -> {
                val p = payload as GarbageCollectionScheduler
                val collector = p.collector as GarbageCollector
                val params = p.settings as GcSettings
                collector.persistence.runTransaction(
                    "Collect garbage",
                    LambdaSupplier(
                        10,
                        collector,
                        params
                    )
                )
                p.hasRun = true
                val queue = p.queue as WorkQueue
                val gap = TimerKind.GARBAGE_COLLECTION
                p.gcTask = queue.enqueueAfterDelay(gap, GcSettings.delayMs, TaggedRunnable(p, 20))
                return
            }

            21 -> {
                val arr = arrayOf<Boolean>(false)
                val db = (payload as MigrationTask).store as SqlStore
                db.query(
                    "SELECT migration_name FROM data_migrations"
                ).forEach(RowConsumer(arr, 1))
                val fl = arr[0]
                if (fl) {
                    val recordSet = HashSet<String>()
                    val cursor = db.query(
                        "SELECT DISTINCT uid FROM mutation_queues"
                    ).startCursor()
                    try {
                        while (cursor.moveToNext()) {
                            recordSet.add(cursor.getString(0))
                        }
                    } catch (error: Throwable) {
                        if (cursor != null) {
                            try {
                                cursor.close()
                            } catch (closeError: Throwable) {
                                error.addSuppressed(closeError)
                            }
                        }
                        throw error
                    }
                    cursor.close()
                    // For each user id that has a mutation queue, this collects the keys of all
                    // its batches and recalculates overlays for the matching documents.
                    for (user in recordSet) {
                        val account = User(user)
                        val mutationQueue = db.mutationQueue(
                            account, db.indexManager(account)
                        )

                        val keys = HashSet<Any?>()
                        val batches = (mutationQueue as CompositeTask).allBatches()

                        val iterator = batches.iterator()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val elem = key.keys()
                            keys.addAll(elem)
                        }
                        val revision = db.overlayCache(account)
                        val overlayId = db.indexManager(account)
                        val name = db.remoteDocuments
                        Composite(name, mutationQueue, revision, overlayId, 11).recalculate(
                            name.getAll(keys)
                        )
                    }
                    // Deleting the BUILD_OVERLAYS row afterwards keeps the rebuild from running
                    // again on a later start.
                    db.execute(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS"
                    )
                }
                return
            }

            22 -> {
                val call = payload as ScreenController
                val engine = call.handler
                engine.removeCallbacksAndMessages(null)
                val set = call.pending
                set.clear()
                call.release(call.primary)
                call.release(call.secondary)
                return
            }

            23 -> {
                (payload as io.flutter.plugin.platform.q_2).f(false)
                return
            }

            24 -> {
                val task = payload as InstanceManager
                if (!task.stopped) {
                    while (true) {
                        // Drains every reference the collector has already queued. poll returns
                        // null once the queue is empty, and that ends the loop.
                        var weakKey = task.referenceQueue.poll() as WeakReference<*>? ?: break
                        var remove = task.identifiersByReference.remove(
                            weakKey as WeakReference<Any?>?
                        )
                        val objId = remove as Long?
                        if (objId != null) {
                            task.weakInstances.remove(objId)
                            task.strongInstances.remove(objId)
                            val sId = ReplyHandler(0, objId)
                            val registrar = task.listener.registrar as ApiRegistrar
                            val codec = ApiRegistrar.codec.get() as Codec
                            val messenger = registrar.messenger
                            Composite(
                                messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                codec,
                                null
                            ).send(Lists.singletonOf(objId), TaskAdapter(sId, 2))
                        }
                    }
                    val h = task.releaseTask
                    // Reposts the release task, so cleanup repeats every cleanupInterval until the
                    // manager is stopped.
                    task.handler.postDelayed(h, task.cleanupInterval)
                    return
                }
                return
            }

            25 -> {
                val eb = payload as StreamEvent
                val state = eb.stream as RemoteStream
                val arr = arrayOfNulls<Any>(1)
                val tag = state.javaClass.simpleName

                val hash = System.identityHashCode(state)
                arr[0] = hash
                // The identity hash is logged in hex, so lines from different stream instances can
                // be told apart.
                Logger.log(1, tag, "(%x) Stream is open", *arr)
                state.currentState = StreamState.Open
                state.backoff.reset()
                if (state.healthCheck == null) {
                    val healthCheck = StreamTask(state, 1)
                    state.healthCheck = state.queue.enqueueAfterDelay(
                        TimerKind.HEALTH_CHECK_TIMEOUT,
                        RemoteStream.healthCheckTimeoutMs,
                        healthCheck
                    )
                }
                return
            }

            26 -> {
                val tracker = payload as OnlineStateTracker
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
                val th = payload as Throwable
                if (th is OutOfMemoryError) {
                    val msg = "Firestore (26.0.2) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data."
                    val errorWithCause = OutOfMemoryError(msg)
                    errorWithCause.initCause(th)
                    throw errorWithCause
                }
                val msg2 = "26.0.2"
                val s2 = "Internal error in Cloud Firestore ($msg2)."
                throw RuntimeException(s2, th)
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
                // The job is cancelled only if it is neither cancelled nor completed. pending is
                // cleared in every case.
                val call = payload as DelayedAction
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
