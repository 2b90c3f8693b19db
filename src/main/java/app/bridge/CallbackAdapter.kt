/*
 * Routes callbacks from many library interfaces through one class. Each instance holds a target
 * object and an integer kind, and each override casts target to the type it expects, switching on
 * kind where one interface serves several roles. The callbacks cover Firebase Auth and App Check
 * provider readiness, Firestore task continuations, Gson object construction, a key-event channel
 * reply, content committed by an input method, Mapbox observers, and a method channel that swaps
 * launcher icons. Instances keep no state of their own beyond these two fields. A kind paired with
 * a target of the wrong type fails at the cast.
 */
package app.bridge

import android.content.ClipData
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ContentInfo
import android.view.inputmethod.InputConnection
import appcheck.AppCheckManager
import appcheck.TokenChangeEvent
import appcheck.TokenState
import appcheckinterop.AppCheckInterop
import appcheckinterop.AppCheckTokenListener
import appcheckplugin.TokenStreamHandler
import appcore.AppHandle
import authinternal.AuthInstance
import authinternal.MultiFactorResolver
import authinternal.RefreshController
import authinternal.ResolverContinuation
import authmodel.AuthAssertion
import authmodel.AuthCredentialPhone
import authmodel.AuthCredentialPhoneAssertion
import authmodel.AuthCredentialTotpAssertion
import authmodel.AuthResultCallback
import authplugin.MultiFactorRegistry
import authplugin.PhoneCredentialMessage
import authplugin.ReplyCallback
import callbacks.FinishCallback
import clipcontent.ClipContentBuilder
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.StorageRegistrar
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.mapbox.bindgen.Expected
import com.mapbox.common.OfflineSwitchObserver
import com.mapbox.common.module.MapboxHttpClient
import com.mapbox.maps.CameraChangedCoalesced
import com.mapbox.maps.CameraChangedCoalescedCallback
import com.mapbox.maps.MapController
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorDelegate
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.MapboxMapRecorder
import com.mapbox.maps.NativeObserver
import com.mapbox.maps.PerformanceStatistics
import com.mapbox.maps.PerformanceStatisticsCallback
import com.mapbox.maps.PlaybackFinished
import com.mapbox.maps.RenderFrameFinished
import com.mapbox.maps.RenderFrameFinishedCallback
import com.mapbox.maps.debugoptions.DebugOptionsController
import com.mapbox.maps.extension.style.types.PromoteId
import com.mapbox.maps.mapbox_maps.PerformanceStatisticsController
import com.mapbox.maps.mapbox_maps.pigeons._ViewportMessenger
import com.mapbox.maps.renderer.MapboxRenderer
import com.ronaldodev.medintime.MainActivity
import components.DependencyContainer
import components.InstanceFactory
import credentials.AppCheckTokenProvider
import credentials.AuthCredentialsProvider
import deferred.ComponentProvider
import deferred.ProviderReadyHandler
import firestoreapi.AbortedException
import firestoreapi.DocumentRefResult
import firestoreapi.DocumentSnapshotData
import firestoreapi.ErrorCode
import firestoreapi.QueryRef
import firestoreapi.QueryResult
import firestoreapi.TransactionFetch
import firestorecore.FirestoreTransaction
import firestorecore.ViewSnapshot
import firestoremodel.LookupState
import firestoremodel.SnapshotVersion
import inputcontent.InputContentHolder
import inputinfo.ContentInfoImpl
import io.flutter.plugins.firebase.appcheck.FlutterFirebaseAppRegistrar
import java.lang.reflect.Constructor
import java.util.ArrayList
import java.util.HashMap
import keyevents.KeyEventResponder
import mapcamera.CameraChangeTarget
import messaging.MessageReply
import methodchannel.ChannelCall
import methodchannel.ChannelMessageHandler
import methodchannel.ChannelMethodHandler
import methodchannel.ChannelResult
import methodchannel.ResultSink
import okhttp3.Call
import okhttp3.EventListener
import org.json.JSONException
import org.json.JSONObject
import receivecontent.ContentBuilder
import receivecontent.ContentBuilderLegacy
import receivecontent.ContentSupport
import results.ResultFactory
import app.dispatch.TaskRunnable
import tasklisteners.CompletionForwarder
import tokenexchange.ExchangeCallable
import tokenexchange.TokenExchanger
import tokenexchange.TokenRequest
import util.Assertions
import widget.Host

/**
 * Shared callback implementation; [kind] selects which of the adapted callbacks
 * an instance serves and [target] is the object it forwards to.
 */
class CallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : ChannelMethodHandler,
    SuccessContinuation<Any?, Any?>,
    ChannelMessageHandler<Any?>,
    Expected.Transformer<Any?, Any?>,
    InstanceFactory<Any?>,
    ResultSink<Any?>,
    Continuation<Any?, Any?>,
    ProviderReadyHandler<Any?>,
    ObjectConstructor<Any?>,
    OfflineSwitchObserver,
    CameraChangedCoalescedCallback,
    MapLoadingErrorDelegate,
    PlaybackFinished,
    PerformanceStatisticsCallback,
    RenderFrameFinishedCallback,
    EventListener.Factory {
    /**
     * Kind 13 wires an App Check provider and every other kind wires an Auth provider. In both
     * cases the deferred provider's value is read with get() inside a lock on the target, so the
     * field write and the listener registration happen as one step for any code that also
     * synchronizes on that target.
     */
    override fun onProviderReady(provider: ComponentProvider<Any?>) {
        when (kind) {
            13 -> {
                val tokenProvider = target as AppCheckTokenProvider
                synchronized(tokenProvider) {
                    val appCheck = provider.get() as AppCheckInterop?
                    tokenProvider.appCheck = appCheck
                    // A null App Check instance leaves the field null and registers no token
                    // listener.
                    if (appCheck != null) {
                        val listener = tokenProvider.tokenListener
                        (appCheck as AppCheckManager).addTokenListener(listener)
                    }
                }
            }
            else -> {
                // Any kind other than 13 lands here, so a non-13 adapter must hold an
                // AuthCredentialsProvider.
                val connection = target as AuthCredentialsProvider
                synchronized(connection) {
                    connection.authProvider = provider.get() as AuthInstance?
                    connection.onAuthProviderSet()
                    val authProvider = connection.authProvider
                    val idTokenListener = connection.idTokenListener
                    // The provider must yield a FirebaseAuth. A null value fails at this cast
                    // before the listener is added.
                    val auth = authProvider as FirebaseAuth
                    val listeners = auth.idTokenListeners
                    listeners.add(idTokenListener)
                    // The refresh controller is created lazily under the Auth instance's own lock,
                    // so two concurrent callers cannot each create one. checkNotNull throws if the
                    // Auth instance has no app.
                    val refreshController: RefreshController =
                        synchronized(auth) {
                            if (auth.refreshController == null) {
                                val app = auth.app
                                Preconditions.checkNotNull(app)
                                auth.refreshController = RefreshController(app)
                            }
                            auth.refreshController
                        }
                    // The count is read after the add, so with one earlier listener the controller
                    // is told 2.
                    refreshController.updateListenerCount(listeners.size)
                }
            }
        }
    }

    /**
     * Kind 7 returns target itself and ignores the container. Kind 8 and every other kind pass
     * target and the container on to the registrar class matching the cast.
     */
    override fun create(container: DependencyContainer): Any? =
        when (kind) {
            7 -> target
            8 -> FlutterFirebaseAppRegistrar.a(target as FlutterFirebaseAppRegistrar, container)
            else -> StorageRegistrar.a(target as StorageRegistrar, container)
        }

    override fun onMessage(
        message: Any?,
        reply: MessageReply<Any?>,
    ) {
        // Kind 9 completes a multi-factor sign-in. Every other kind hands the message and reply to
        // the viewport messenger.
        when (kind) {
            9 -> {
                val result = ArrayList<Any?>()
                // The message is a positional list: index 0 is the resolver id, index 1 is an
                // optional phone credential and index 2 is an optional stored-assertion id.
                val args = message as ArrayList<*>
                val resolverId = args[0] as String?
                val credential = args[1] as PhoneCredentialMessage?
                val assertionId = args[2] as String?
                val sink = ReplyCallback(result, reply, 29)
                val resolver = MultiFactorRegistry.resolvers.get(resolverId) as MultiFactorResolver?
                if (resolver == null) {
                    sink.reply(ResultFactory.failure(Exception("Resolver not found")))
                } else {
                    // A phone credential takes priority, and the stored assertion id is looked up
                    // only when no credential is sent. If both are missing, the assertion is null
                    // and checkNotNull throws below.
                    val assertion: AuthAssertion? =
                        if (credential != null) {
                            AuthCredentialPhoneAssertion(
                                AuthCredentialPhone.create(credential.verificationId, credential.smsCode),
                            )
                        } else {
                            MultiFactorRegistry.assertions.get(assertionId) as AuthAssertion?
                        }
                    // The Auth instance belongs to the resolver's named app, not the default app.
                    val auth = FirebaseAuth.getInstance(AppHandle.getInstance(resolver.appName))
                    Preconditions.checkNotNull(assertion)
                    val session = resolver.session
                    Preconditions.checkNotNull(session)
                    val user = resolver.user
                    // Phone and TOTP assertions use different calls, and only the TOTP call also
                    // passes the tenant id. Both require a non-empty session id. Any other
                    // assertion type throws IllegalArgumentException.
                    val task =
                        if (assertion is AuthCredentialPhoneAssertion) {
                            val sessionId = session.id
                            Preconditions.checkNotEmpty(sessionId)
                            auth.apiClient.zza(auth.app, user, assertion, sessionId, AuthResultCallback(auth))
                        } else {
                            if (assertion !is AuthCredentialTotpAssertion) {
                                throw IllegalArgumentException(
                                    "multiFactorAssertion must be either PhoneMultiFactorAssertion or " +
                                        "TotpMultiFactorAssertion.",
                                )
                            }
                            val sessionId = session.id
                            Preconditions.checkNotEmpty(sessionId)
                            auth.apiClient.zza(auth.app, user, assertion, sessionId, auth.tenantId, AuthResultCallback(auth))
                        }
                    // The sign-in task is first continued by the resolver continuation, and its
                    // completion is then forwarded to the sink.
                    task
                        .continueWithTask(ResolverContinuation(resolver, 2))
                        .addOnCompleteListener(CompletionForwarder(sink, 21))
                }
            }
            else -> _ViewportMessenger.Companion.a(target as _ViewportMessenger, message, reply)
        }
    }

    /**
     * Kind 16 builds from a Constructor target, and any other kind builds from a Class target.
     */
    override fun construct(): Any? =
        when (kind) {
            16 -> ConstructorConstructor.s(target as Constructor<*>)
            else -> ConstructorConstructor.e(target as Class<*>)
        }

    /**
     * Answers a key-event channel message with whether the event was handled. A null message, or
     * JSON that fails to unpack, counts as not handled. The JSONException is logged and does not
     * propagate.
     */
    override fun reply(message: Any?) {
        var handled = false
        if (message != null) {
            try {
                handled = (message as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as CallbackAdapter).target as KeyEventResponder).onKeyEventHandled(handled)
    }

    /**
     * The same listener instance is returned for every call, whatever call is passed.
     */
    override fun create(call: Call): EventListener = target as EventListener

    /**
     * Returns true only when performReceiveContent gives back null, meaning the host consumed the
     * whole payload.
     */
    fun onCommitContent(
        inputContent: InputContentHolder,
        flags: Int,
        opts: Bundle?,
    ): Boolean {
        val sdk = Build.VERSION.SDK_INT
        var committed = false
        var extras = opts
        // This flag asks for a read permission grant on the content URI.
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (inputContent.impl as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return committed
            }
            val parcelable = (inputContent.impl as ContentInfoImpl).unwrap() as Parcelable?
            extras =
                if (extras == null) {
                    Bundle()
                } else {
                    Bundle(extras)
                }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val info = inputContent.impl as ContentInfoImpl
        // The clip holds a single item with the content URI, labelled by the content's
        // description.
        val data = ClipData(info.description, ClipData.Item(info.contentUri()))
        val builder: ContentBuilder
        // From SDK 31 the platform builder is used; earlier versions fill the legacy builder's
        // fields directly. The input-method source is used in both paths.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = ClipContentBuilder(data, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val legacy = ContentBuilderLegacy()
            builder = legacy
            legacy.clip = data
            legacy.source = ContentInfo.SOURCE_INPUT_METHOD
        }
        // The link URI and the extras are applied the same way whichever builder was chosen.
        builder.setLinkUri(info.linkUri())
        builder.setExtras(extras)
        val payload = builder.build()
        if (ContentSupport.performReceiveContent(target as Host, payload) == null) {
            committed = true
        }
        return committed
    }

    /**
     * The kind is ignored, and the input string is passed along with the PromoteId target.
     */
    override fun invoke(input: Any?): Any? = PromoteId.a(target as PromoteId, input as String?)

    /**
     * Handles two channel methods, changeIcon and getCurrentIcon. Every other method is answered
     * with notImplemented.
     */
    override fun onMethodCall(
        call: ChannelCall,
        result: ChannelResult,
    ) {
        val method = call.method
        val mainActivity = target as MainActivity
        // changeIcon enables exactly one of the six aliases and disables the other five. For
        // example, "notes" enables NotesAlias and disables MainActivity and the four remaining
        // aliases.
        if (method == "changeIcon") {
            val iconName = call.argument("iconName") as String?
            if (iconName != null) {
                val pm = mainActivity.packageManager
                val packageName = mainActivity.packageName
                val aliases =
                    listOf(
                        "MainActivity",
                        "CalculatorAlias",
                        "NotesAlias",
                        "WeatherAlias",
                        "FitnessAlias",
                        "MusicAlias",
                    )
                val iconMap =
                    mapOf(
                        "default" to "MainActivity",
                        "calculator" to "CalculatorAlias",
                        "notes" to "NotesAlias",
                        "weather" to "WeatherAlias",
                        "fitness" to "FitnessAlias",
                        "music" to "MusicAlias",
                        "custom" to "MainActivity",
                    )
                // Unknown icon names fall back to MainActivity, and so does "custom".
                val targetAlias = iconMap[iconName] ?: "MainActivity"

                aliases.forEach { alias ->
                    val componentName = ComponentName(packageName, "$packageName.$alias")
                    val state = if (alias == targetAlias) {
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    } else {
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    }
                    // DONT_KILL_APP keeps the app process running while component states change.
                    pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP)
                }

                result.success(true)
            } else {
                // A missing or null iconName is reported as an error and no component is touched.
                result.error("INVALID_ARGUMENT", "Icon name is required", null)
            }
        } else if (method == "getCurrentIcon") {
            val pm = mainActivity.packageManager
            val packageName = mainActivity.packageName
            // mapOf keeps insertion order, so MainActivity is checked last and any alias found
            // enabled earlier wins.
            val iconNames =
                mapOf(
                    "CalculatorAlias" to "calculator",
                    "NotesAlias" to "notes",
                    "WeatherAlias" to "weather",
                    "FitnessAlias" to "fitness",
                    "MusicAlias" to "music",
                    "MainActivity" to "default",
                )

            // Only an explicit ENABLED state matches. Components left in their default state do
            // not match, so if none was ever set the answer stays "default". "custom" is reported
            // as "default" because both map to MainActivity.
            var currentIcon = "default"
            for ((alias, icon) in iconNames) {
                val componentName = ComponentName(packageName, "$packageName.$alias")
                val state = pm.getComponentEnabledSetting(componentName)
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    currentIcon = icon
                    break
                }
            }

            result.success(currentIcon)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Passes the finish callback target along. The kind is not consulted.
     */
    override fun run() {
        MapboxMapRecorder.a(target as FinishCallback)
    }

    override fun sendMapLoadingError(error: MapLoadingError) {
        // Kind 20 passes the error with a NativeObserver target, and any other kind passes it with
        // a MapboxMap target.
        when (kind) {
            20 -> MapboxMap.s(target as NativeObserver, error)
            else -> MapboxMap.v(target as MapboxMap, error)
        }
    }

    /**
     * The offline-switch flag is forwarded unchanged with the HTTP client target.
     */
    override fun statusChanged(z: Boolean) {
        MapboxHttpClient.a(target as MapboxHttpClient, z)
    }

    /**
     * Firestore continuations. Kinds 10, 11 and 12 turn a task result into a snapshot object, and
     * any other kind records transaction read versions.
     */
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<Any?>): Any? =
        when (kind) {
            // For kind 10, pending writes are reported only when a document was found and it has
            // local mutations. A null result still produces a snapshot, with a null document.
            10 -> {
                val documentRef = target as DocumentRefResult
                val document = task.result as LookupState?
                val hasPendingWrites = document != null && document.hasLocalMutations()
                DocumentSnapshotData(documentRef.firestore, documentRef.key, document, true, hasPendingWrites)
            }
            // For kind 11, a fresh QueryRef is built over the same query and Firestore instance,
            // and the view snapshot may be null.
            11 -> {
                val queryRef = target as QueryRef
                val firestore = queryRef.firestore
                QueryResult(QueryRef(queryRef.query, firestore), task.result as ViewSnapshot?, firestore)
            }
            12 -> {
                val transactionFetch = target as TransactionFetch
                // For kind 12, a failed lookup rethrows the task's exception, so no snapshot is
                // built.
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                val documents = task.result as List<*>
                // Exactly one document must come back. Zero or two documents fail the assertion
                // before the NullPointerException is thrown.
                if (documents.size != 1) {
                    Assertions.fail("Mismatch in docs returned from document lookup.")
                    throw NullPointerException()
                }
                val document = documents[0] as LookupState
                val firestore = transactionFetch.firestore
                // A found document yields a snapshot holding it, and a confirmed missing document
                // yields one with a null document. Any other state fails the assertion.
                if (document.isFoundDocument()) {
                    DocumentSnapshotData(firestore, document.key, document, false, false)
                } else {
                    if (!document.isNoDocument()) {
                        Assertions.fail(
                            "BatchGetDocumentsRequest returned unexpected document type: " +
                                LookupState::class.java.canonicalName,
                        )
                        throw NullPointerException()
                    }
                    DocumentSnapshotData(firestore, document.key, null, false, false)
                }
            }
            else -> {
                val firestoreTransaction = target as FirestoreTransaction
                // For the default kind, a failed task records nothing and is returned as is.
                if (task.isSuccessful) {
                    for (document in task.result as List<LookupState>) {
                        // A found document contributes its own version, and a missing one
                        // contributes SnapshotVersion.NONE.
                        val version =
                            if (document.isFoundDocument()) {
                                document.version
                            } else if (document.isNoDocument()) {
                                SnapshotVersion.NONE
                            } else {
                                Assertions.fail("Unexpected document type in transaction: $document")
                                throw NullPointerException()
                            }
                        val readVersions = firestoreTransaction.readVersions
                        val key = document.key
                        // A key read before must still match its stored version, or the
                        // transaction aborts with ABORTED. A repeat read that matches keeps the
                        // first entry and moves on to the next document.
                        if (readVersions.containsKey(key)) {
                            if (!(readVersions.get(key) as SnapshotVersion).equals(document.version)) {
                                throw AbortedException("Document version changed between two reads.", ErrorCode.ABORTED)
                            }
                            continue
                        }
                        readVersions.put(key, version)
                    }
                }
                // The original task is returned, so the chain continues with the same lookup
                // result.
                task
            }
        }

    override fun run(coalesced: CameraChangedCoalesced) {
        // Kind 19 passes the coalesced camera change with a CameraChangeTarget, and any other kind
        // passes it with the debug options controller.
        when (kind) {
            19 -> MapController.b(target as CameraChangeTarget, coalesced)
            else -> DebugOptionsController.a(target as DebugOptionsController, coalesced)
        }
    }

    /**
     * Statistics are forwarded with the controller target, whatever the kind.
     */
    override fun run(statistics: PerformanceStatistics) {
        PerformanceStatisticsController.a(target as PerformanceStatisticsController, statistics)
    }

    /**
     * The frame-finished event is forwarded with the renderer target, whatever the kind.
     */
    override fun run(finished: RenderFrameFinished) {
        MapboxRenderer.c(target as MapboxRenderer, finished)
    }

    /**
     * Success continuations. Kind 3 exchanges a token string, and any other kind stores a newly
     * received App Check token and fans it out.
     */
    @Suppress("UNCHECKED_CAST", "USELESS_IS_CHECK")
    override fun then(result: Any?): Task<Any?> =
        when (kind) {
            // The string is wrapped in a request, and the exchange runs on the exchanger's
            // executor. The task from Tasks.call is returned, so the chain waits on it.
            3 -> {
                val s = result as String?
                val exchanger = target as TokenExchanger
                val request = TokenRequest(s, 0)
                val callable = ExchangeCallable(0, exchanger, request)
                Tasks.call(exchanger.executor, callable) as Task<Any?>
            }
            else -> {
                val manager = target as AppCheckManager
                val token = result as TokenState
                // The runnable is submitted before the cached token is replaced, so it runs on the
                // executor independently of the steps below.
                manager.executor.execute(TaskRunnable(3, manager, token))
                manager.cachedToken = token
                val refresher = manager.refresher
                val tokenState =
                    if (token is TokenState) {
                        token
                    } else {
                        TokenState.fromToken(token.token)
                    }
                // Refresh halfway through the token's lifetime plus five minutes,
                // but no later than one minute before it expires.
                refresher.nextRefreshTimeMillis =
                    tokenState.receivedAtMillis + (tokenState.expiresInMillis * 0.5).toLong() + 300000L
                val nextRefresh = refresher.nextRefreshTimeMillis
                val receivedAt = tokenState.receivedAtMillis
                val expiresIn = tokenState.expiresInMillis
                // For example, a token received at 0 with 3,600,000 ms of life gets a refresh at
                // 1,800,000 + 300,000 = 2,100,000, which is kept. With 400,000 ms of life the sum
                // is 500,000, which passes expiry and is clamped to 340,000.
                if (nextRefresh > receivedAt + expiresIn) {
                    refresher.nextRefreshTimeMillis = receivedAt + expiresIn - 60000L
                }
                // The delay is measured from the current wall-clock time, so the scheduler
                // receives the time remaining until the refresh.
                if (refresher.shouldScheduleRefresh()) {
                    val scheduler = refresher.scheduler
                    val refreshAt = refresher.nextRefreshTimeMillis
                    scheduler.scheduleRefresh(refreshAt - System.currentTimeMillis())
                }
                // Each stream handler receives its own map that carries the token string under
                // "token".
                for (handler in manager.streamHandlers as ArrayList<TokenStreamHandler>) {
                    val event = HashMap<String, Any?>()
                    event.put("token", token.token)
                    handler.eventSink.success(event)
                }
                // One change event is built and shared by every token listener, and the listeners
                // are notified after all stream handlers.
                val changeEvent = TokenChangeEvent.from(token)
                for (listener in manager.tokenListeners as ArrayList<AppCheckTokenListener>) {
                    listener.onTokenChanged(changeEvent)
                }
                // The continuation completes at once with the token itself as its result.
                Tasks.forResult<Any?>(token)
            }
        }
}
