/*
 * Runs one of many small jobs chosen by an integer task id. Each job casts the target and payload
 * it was built with to the types it expects, so the id, target and payload must arrive as a
 * matching set or a cast fails at run time. Jobs restore and save an App Check token in shared
 * preferences, forward values and events to callbacks, wire one-shot and set-based providers, run
 * work under a thread priority or through a serial executor, and run Firestore plugin operations.
 * Ids with no case fall through to terminate(). Jobs that call Tasks.await block, so run() must
 * not be called on the main thread.
 */
package app.dispatch

import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.StrictMode
import android.util.Log

import appcheck.AppToken
import appcheck.TokenManager
import appcheck.TokenStorage

import apps.AppHandle

import bridge.RegistryPlugin
import bridge.Reply

import callback.CallResult
import callback.ResultSink

import client.ClientOperation
import client.StoreClient
import client.TextUtil

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore

import concurrent.PriorityThreadFactory
import concurrent.ResultFuture
import concurrent.SerialExecutor

import errors.ErrorReporter

import events.ErrorEvent
import events.StateEvent
import events.StatusEvent

import fonts.FontRequestCallback

import futures.BaseFuture

import host.EventNotifier

import inject.DeferredProvider
import inject.SetProvider

import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

import lists.ListUpdater

import logging.LogConfig

import org.json.JSONException
import org.json.JSONObject

import purchase.PurchaseHandler

import reply.ForwardingResult

import session.SessionHandler

import sources.ValueSource

import store.InstanceArgs
import store.StorePlugin

import tasks.FutureCompleter

import util.Ordinals

/**
 * The meaning and type of target and payload depend entirely on taskId; neither is checked before
 * the matching branch casts it.
 */
class TaskRunnable(
    val taskId: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> (target as FontRequestCallback).onTypefaceRetrieved(payload as Typeface)
            1 -> (target as ListUpdater).listener.onListChanged(payload as ArrayList<*>)
            2 -> {
                // Restores a saved token. Both preference keys must be present before parsing is
                // tried. The completion source is set after the attempt whether or not a token was
                // found.
                val manager = target as TokenManager
                val tag = TokenStorage.logger.tag as String
                val preferences = manager.storage.preferences
                val type = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val stored = (preferences.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var token: AppToken? = null
                if (type != null && stored != null) {
                    try {
                        // Only the two stored type names are accepted; any other string throws,
                        // and the catch below handles it the same way as a parse failure of the
                        // type.
                        val tokenType = when (type) {
                            "DEFAULT_APP_CHECK_TOKEN" -> 1
                            "UNKNOWN_APP_CHECK_TOKEN" -> 2
                            else -> throw IllegalArgumentException(
                                "No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType." + type
                            )
                        }
                        // The mapped number passes through Ordinals.ordinal. Ordinal 0 parses the
                        // stored string as JSON, and ordinal 1 wraps it as a raw token.
                        when (Ordinals.ordinal(tokenType)) {
                            0 -> token = AppToken.fromJson(stored)
                            1 -> token = AppToken.fromRaw(stored)
                            else -> Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(
                            tag,
                            TextUtil.startBuilder(
                                "Failed to parse TokenType of stored token  with type [", type,
                                "] with exception: "
                            ).append(e.message).toString(),
                            null
                        )
                        (preferences.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                        token = null
                    }
                }
                // A missing or unparsable token leaves any earlier cachedToken as it was.
                if (token != null) {
                    manager.cachedToken = token
                }
                (payload as TaskCompletionSource<Void?>).setResult(null)
            }
            3 -> {
                // Saves a token under the same two keys that job 2 reads back.
                val storage = (target as TokenManager).storage
                val token = payload as AppToken
                val preferences = storage.preferences
                if (token is AppToken) {
                    val editor = (preferences.get() as SharedPreferences).edit()
                    var serialized: String? = null
                    try {
                        // The JSON fields token, receivedAt and expiresIn are the fields the JSON
                        // restore path reads.
                        val json = JSONObject()
                        json.put("token", token.token)
                        json.put("receivedAt", token.receivedAt)
                        json.put("expiresIn", token.expiresIn)
                        serialized = json.toString()
                    } catch (e: JSONException) {
                        Log.e("N1.b", "Could not serialize token: " + e.message)
                    }
                    editor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN").apply()
                } else {
                    (preferences.get() as SharedPreferences).edit()
                        .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                        .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").apply()
                }
            }
            4 -> {
                // Sends the value held inside the reference to the sink, not the holder itself.
                val value = (payload as Ref.ObjectRef<*>).element
                (target as ResultSink).deliver(value)
            }
            5 -> {
                // Only the exception's message reaches the sink; the stack trace and exception
                // type are dropped.
                val event = ErrorEvent((payload as Exception).message)
                (target as ResultSink).deliver(event)
            }
            6 -> ((target as ForwardingResult).inner as methodchannel.ChannelResult).success(payload)
            7 -> {
                // With no channel attached, the error is dropped without any report; otherwise the
                // JSON is sent as a string.
                val channel = (target as EventNotifier).channel
                if (channel != null) {
                    channel.invoke("notifyError", (payload as JSONObject).toString(), null)
                }
            }
            8 -> (target as ResultSink).deliver(payload)
            9 -> {
                // One-shot provide: a second call throws before any state is changed.
                val provider = target as DeferredProvider
                val source = payload as ValueSource
                if (provider.delegate !== DeferredProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Under the lock, the waiting handler is swapped out and the delegate is set in
                // one step. This ensures a handler is either taken here or, after release, sees
                // the delegate already in place.
                val handler = synchronized(provider) {
                    val pending = provider.handler
                    provider.handler = null
                    provider.delegate = source
                    pending
                }
                // The handler runs after the lock is released.
                handler.onAvailable(source)
            }
            10 -> {
                val provider = target as SetProvider
                val source = payload as ValueSource
                synchronized(provider) {
                    // A null values set means the set has not been built yet, so the source is
                    // queued in pending. Otherwise its value is fetched right away inside the
                    // lock.
                    if (provider.values == null) {
                        provider.pending.add(source)
                    } else {
                        provider.values.add(source.get())
                    }
                }
            }
            11 -> (target as SessionHandler).callback().onResult(payload as CallResult)
            // Unwraps the reference before delivery, as in job 4.
            12 -> (target as SessionHandler).callback().deliver((payload as Ref.ObjectRef<*>).element)
            13 -> (target as SessionHandler).callback().deliver(payload as StateEvent)
            14 -> {
                // The priority and StrictMode policy apply to the calling thread and stay in place
                // after the payload returns.
                val factory = target as PriorityThreadFactory
                android.os.Process.setThreadPriority(factory.priority)
                val policy = factory.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as Runnable).run()
            }
            15 -> {
                // Computes a value and publishes it into the completer's future.
                val callable = target as Callable<*>
                val completer = payload as FutureCompleter
                try {
                    val value = callable.call()
                    val future = completer.future as ResultFuture
                    // null results are stored as a sentinel value
                    val stored = value ?: BaseFuture.NULL
                    // The compare-and-set only succeeds while the future holds no value. If
                    // something has already completed it, the computed result is discarded and
                    // listeners are not notified again.
                    if (BaseFuture.ATOMIC.casValue(future, null, stored)) {
                        BaseFuture.complete(future)
                    }
                } catch (e: Exception) {
                    // Any exception from call(), including one from the cast of the future, fails
                    // the completer instead of escaping run().
                    completer.fail(e)
                }
            }
            16 -> {
                val task = payload as Runnable
                val executor = target as SerialExecutor
                val permits = executor.permits as Semaphore
                // Runs one task of the serial executor.
                try {
                    task.run()
                } finally {
                    permits.release()
                    executor.scheduleNext()
                }
            }
            17 -> (target as PurchaseHandler).callback().onResult(payload as CallResult)
            18 -> (target as PurchaseHandler).callback().deliver((payload as Ref.ObjectRef<*>).element)
            19 -> (target as PurchaseHandler).callback().deliver(payload as StateEvent)
            20 -> (target as PurchaseHandler).callback().deliver(payload as StatusEvent)
            21 -> {
                // Disposes the registry plugin and then clears the shared instance list. If
                // dispose throws, the list is left as it was and the error goes to the completion
                // source.
                val completion = payload as TaskCompletionSource<Void?>
                val plugin = target as RegistryPlugin
                try {
                    plugin.dispose()
                    RegistryPlugin.instances.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            22 -> {
                val appName = target as String
                val completion = payload as TaskCompletionSource<Void?>
                try {
                    // A failed lookup of the app by name goes to the outer catch and fails the
                    // completion source.
                    val app = AppHandle.byName(appName)
                    try {
                        app.delete()
                    } catch (ignored: IllegalStateException) {
                        // a failed deletion still completes the task
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
            23 -> {
                val args = target as InstanceArgs
                val reply = payload as Reply
                try {
                    // Blocks until persistence is cleared; any failure, including from instance
                    // lookup, is reported on the reply.
                    Tasks.await(StorePlugin.instanceFor(args).clearPersistence())
                    reply.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(reply, e)
                }
            }
            24 -> {
                val args = target as InstanceArgs
                val reply = payload as Reply
                try {
                    val provider = StorePlugin.instanceFor(args).clientProvider
                    // Configuring, the terminated check and enqueueing run under the provider
                    // lock, so concurrent callers enqueue one at a time. The task returned by
                    // enqueue is awaited after the lock is released.
                    val task = synchronized(provider) {
                        provider.ensureConfigured()
                        val storeClient = provider.client as StoreClient
                        storeClient.verifyNotTerminated()
                        // Operation code 2 here, where disableNetwork uses 1. Both follow the
                        // same configure, check and enqueue order.
                        val operation = ClientOperation(storeClient, 2)
                        storeClient.queue.enqueue(operation)
                    }
                    Tasks.await(task)
                    reply.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(reply, e)
                }
            }
            25 -> {
                // true sets level 1 and false sets level 2.
                val enabled = target as Boolean
                val reply = payload as Reply
                try {
                    if (enabled) {
                        LogConfig.level = 1
                    } else {
                        LogConfig.level = 2
                    }
                    reply.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(reply, e)
                }
            }
            26 -> terminateAll()
            27 -> disableNetwork()
            28 -> {
                val args = target as InstanceArgs
                val reply = payload as Reply
                try {
                    // Completes the reply only after every pending write has been acknowledged or
                    // the wait fails.
                    Tasks.await(StorePlugin.instanceFor(args).waitForPendingWrites())
                    reply.complete(null)
                } catch (e: Exception) {
                    ErrorReporter.reportError(reply, e)
                }
            }
            else -> terminate()
        }
    }

    /**
     * Terminates every Firestore instance that has an entry in the listeners map, removing each
     * entry, then resets the plugin.
     */
    private fun terminateAll() {
        val plugin = target as StorePlugin
        val completion = payload as TaskCompletionSource<Void?>
        try {
            val instances = StorePlugin.listeners
            synchronized(instances) {
                // iterate over a copy since entries are removed inside the loop
                for (entry in ArrayList(instances.entries)) {
                    val firestore = entry.key as FirebaseFirestore
                    // Each instance is awaited before the next, so terminations run one at a time
                    // while the map's lock is held.
                    Tasks.await(firestore.terminate())
                    val cache = StorePlugin.listeners
                    // This locks the same map already locked above; JVM monitors are reentrant, so
                    // the nested lock does not deadlock.
                    synchronized(cache) {
                        if (cache.get(firestore) != null) {
                            cache.remove(firestore)
                        }
                    }
                }
            }
            // The reset runs only if every termination succeeded. The first failure skips the
            // remaining instances and the reset, and goes to the completion source.
            plugin.reset()
            completion.setResult(null)
        } catch (e: Exception) {
            completion.setException(e)
        }
    }

    /**
     * Same configure, check, enqueue and await steps as job 24, with operation code 1.
     */
    private fun disableNetwork() {
        val args = target as InstanceArgs
        val reply = payload as Reply
        try {
            val provider = StorePlugin.instanceFor(args).clientProvider
            val task = synchronized(provider) {
                provider.ensureConfigured()
                val storeClient = provider.client as StoreClient
                storeClient.verifyNotTerminated()
                val operation = ClientOperation(storeClient, 1)
                storeClient.queue.enqueue(operation)
            }
            Tasks.await(task)
            reply.complete(null)
        } catch (e: Exception) {
            ErrorReporter.reportError(reply, e)
        }
    }

    /**
     * Terminates one instance and then drops its listeners entry.
     */
    private fun terminate() {
        val args = target as InstanceArgs
        val reply = payload as Reply
        try {
            val firestore = StorePlugin.instanceFor(args)
            // If termination fails, the listeners entry is kept and the error is reported on the
            // reply.
            Tasks.await(firestore.terminate())
            val map = StorePlugin.listeners
            synchronized(map) {
                if (map.get(firestore) != null) {
                    map.remove(firestore)
                }
            }
            reply.complete(null)
        } catch (e: Exception) {
            ErrorReporter.reportError(reply, e)
        }
    }
}
