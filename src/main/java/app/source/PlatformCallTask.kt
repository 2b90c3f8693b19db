/*
 * Packs up to four untyped arguments into one Runnable, and run() casts them back according to
 * kind, so every constructor call must put each object in the slot its kind expects. Kinds 0 and 1
 * apply GeoJSON data on the parser thread and report a failure on the main thread. Kind 2 forwards
 * an error to a channel result. Kinds 3, 4 and 6 serve Firebase app setup, named-query reads and
 * aggregation queries. Kind 5 passes its arguments to OfflineController, and the remaining kinds
 * forward WebView client callbacks over pigeon message channels.
 */
package app.source

import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import async.TaskQueue

import callbacks.ReplyCallback

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.s_2
import com.google.firebase.storage.t_2
import com.google.firebase.storage.v_2
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController

import continuation.TaskContinuation

import convert.Converters

import dispatch.PluginTask

import errors.ExceptionReporter

import firebaseapp.AppInstance
import firebaseapp.AppOptions

import firebasecore.CorePlugin
import firebasecore.InitializeResponse
import firebasecore.OptionsMessage

import firestore.AggregateFieldList
import firestore.AggregationSpec
import firestore.AverageAggregate
import firestore.CountAggregate
import firestore.ErrorCode
import firestore.FirestoreError
import firestore.FirestoreQuery
import firestore.QueryResult
import firestore.SumAggregate

import firestorecore.CoreClient
import firestorecore.CoreQuery

import firestoreplugin.AppMessage
import firestoreplugin.FirestoreLookup
import firestoreplugin.GetOptions

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet

import marshalling.ProtoMarshaller

import messaging.MessageChannel
import messaging.MethodResult

import org.json.JSONObject

import pigeon.PigeonResult

import proto.AggregationProto
import proto.AggregationQuery
import proto.AggregationRequest
import proto.AggregationResponse
import proto.AverageProto
import proto.CountProto
import proto.FieldReference
import proto.FirestoreService
import proto.SumProto

import rpc.MethodDescriptor
import rpc.MethodType

import transport.Messenger

import webview.ClientInstance
import webview.ReplyAdapter
import webview.ReplyHandler
import webview.ResultListener

// Runnable that performs one of several deferred calls, selected by kind.
class PlatformCallTask : Runnable
{
    // Selects the branch in run(). The first constructor fixes it at 5 and the others take it from
    // the caller. Any value outside 0 to 9 reaches the last branch.
    val kind: Int
    // The meaning of each slot depends on kind. For kind 0, receiver is the style manager, dataArg
    // the GeoJsonSource, idArg the data id and extraArg the GeoJSONSourceData.
    val receiver: Any?
    val idArg: Any?
    val dataArg: Any?
    val extraArg: Any?

    constructor(
        receiver: Function1<*, *>,
        dataArg: Expected<*, *>,
        extraArg: OfflineController,
        idArg: String)
    {
        // Only this constructor has typed parameters, so the kind-5 argument types are checked at
        // compile time rather than by the casts in run().
        this.kind = 5
        this.receiver = receiver
        this.dataArg = dataArg
        this.extraArg = extraArg
        this.idArg = idArg
    }

    // Kotlin uses this overload when the second argument is not statically a String.
    // GeoJsonSource.setFeatures lands here, so its source goes to dataArg and its data id to
    // idArg.
    constructor(
        receiver: Any?,
        dataArg: Any?,
        idArg: Any?,
        extraArg: Any?,
        kind: Int)
    {
        this.kind = kind
        this.receiver = receiver
        this.dataArg = dataArg
        this.idArg = idArg
        this.extraArg = extraArg
    }

    // Kotlin prefers this overload whenever the second argument is a String, because String is
    // more specific than Any?. The kind-0 error path relies on this to put the message in idArg
    // while the source stays in dataArg.
    constructor(
        receiver: Any?,
        idArg: String,
        dataArg: Any?,
        extraArg: Any?,
        kind: Int)
    {
        this.kind = kind
        this.receiver = receiver
        this.idArg = idArg
        this.dataArg = dataArg
        this.extraArg = extraArg
    }

    override fun run()
    {
        when (kind)
        {
            0 ->
            {
                val style = receiver as MapboxStyleManager
                val source = dataArg as GeoJsonSource
                val dataId = idArg as String
                val data = extraArg as GeoJSONSourceData
                // Captures both a returned Expected error and a thrown exception, so either one
                // leads to the same report.
                var error = null as Expected<String, None>?
                var ex = null as Throwable?

                try
                {
                    error = style.setStyleGeoJSONSourceData(source.sourceId, dataId, data)
                } catch (e1: Throwable)
                {
                    ex = e1
                }

                // The message text uses the Expected error first and falls back to the exception
                // message. Example: if the call throws, error stays null and the text is built
                // from ex.message.
                if (error?.isError == true || ex != null)
                {
                    val json = JSONObject()
                    // The data id is embedded in the JSON text, which kind 1 later uses as the
                    // MapLoadingError message.
                    json.put("dataId", dataId)
                    json.put("message",
                             "setStyleGeoJSONSourceData error: " + (error?.error ?: ex?.message))
                    val message = json.toString()
                    val date = Date()
                    MapboxLogger.logE("GeoJsonSource", message)
                    // Hands off to kind 1 on the main looper. The timestamp is taken now, at
                    // failure time, not when the main thread runs the task.
                    source.mainHandler.value.post(PlatformCallTask(style, message, source, date, 1))
                }
            }

            1 ->
            {
                (receiver as MapboxStyleManager).mapLoadingErrorDelegate.sendMapLoadingError(
                    MapLoadingError(MapLoadingErrorType.SOURCE,
                                    idArg as String,
                                    (dataArg as GeoJsonSource).sourceId,
                                    null,
                                    extraArg as Date))
            }

            2 ->
            {
                // Requires the MethodResult's delegate to be a ChannelResult. Code, message and
                // details are passed on unchanged.
                val target = (receiver as MethodResult).delegate as methodchannel.ChannelResult
                val message = dataArg as String
                val details = extraArg
                val code = idArg as String
                target.error(code, message, details)
            }

            3 ->
            {
                val options = dataArg as OptionsMessage
                val result = extraArg as TaskCompletionSource<InitializeResponse>
                val plugin = receiver as CorePlugin
                val appOptions: AppOptions
                val authDomain: String?

                try
                {
                    val apiKey = options.apiKey
                    // checkNotEmpty throws on a null or empty value, and the enclosing catch turns
                    // that into a failed result. The other options, apart from appId, are not
                    // checked.
                    Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
                    val appId = options.appId
                    Preconditions.checkNotEmpty(appId, "ApplicationId must be set.")
                    val databaseUrl = options.databaseUrl
                    val messagingSenderId = options.messagingSenderId
                    val projectId = options.projectId
                    val storageBucket = options.storageBucket
                    val trackingId = options.trackingId
                    appOptions = AppOptions(appId, apiKey, databaseUrl, trackingId, messagingSenderId, storageBucket, projectId)
                    try
                    {
                        // Looper.prepare throws if this thread already has a looper. That case is
                        // ignored, so initialization continues on a thread that already has one.
                        Looper.prepare()
                    } catch (ex: Exception)
                    {
                        // The thread may already have a looper.
                    }

                    authDomain = options.authDomain
                } catch (ex: Exception)
                {
                    // Any failure up to this point fails result and returns before authDomains is
                    // touched or an app is created.
                    result.setException(ex)
                    return
                }

                val appName = idArg as String
                try
                {
                    if (authDomain != null)
                    {
                        // The auth domain is stored under the app name before the app is created,
                        // so it stays stored even if creation fails below.
                        CorePlugin.authDomains[appName] = authDomain
                    }

                    val app = AppInstance.initialize(appOptions, plugin.context, appName)
                    val initializeSource = TaskCompletionSource<InitializeResponse>()
                    // The follow-up work runs on the plugin's cached pool while this thread blocks
                    // in Tasks.await. A failed task makes await throw, and that exception lands in
                    // the catch below.
                    FlutterFirebasePlugin.cachedThreadPool.execute(
                        PluginTask(plugin, app, initializeSource, 2))
                    val response = Tasks.await(initializeSource.task)
                    result.setResult(response)
                } catch (ex: Exception)
                {
                    result.setException(ex)
                }
            }

            4 ->
            {
                val self = receiver as AppMessage
                val result = dataArg as PigeonResult
                val settings = extraArg as GetOptions
                val queryName = idArg as String
                try
                {
                    // Blocks on the lookup. An unknown name yields null rather than a failed task,
                    // and this code reports that case as a NullPointerException error.
                    val query = Tasks.await(FirestoreLookup.get(self).getNamedQuery(queryName)) as FirestoreQuery?
                    if (query == null)
                    {
                        result.error(NullPointerException(
                            "Named query has not been found. Please check it has been loaded properly via loadBundle()."))
                    }
                    else
                    {
                        // Both the read source and the server-timestamp behaviour come from
                        // settings. The snapshot is converted before success is reported.
                        val snapshot = Tasks.await(query.get(Converters.toSource(settings.source))) as QueryResult
                        result.success(Converters.toResult(snapshot, Converters.toServerTimestampBehavior(settings.serverTimestampBehavior)))
                    }
                } catch (ex: Exception)
                {
                    // Any exception from either await goes to ExceptionReporter together with
                    // result, instead of propagating out of run().
                    ExceptionReporter.report(result, ex)
                }
            }

            5 ->
            {
                val self = receiver as Function1<*, *>
                val expected = dataArg as Expected<*, *>
                val controller = extraArg as OfflineController
                val id = idArg as String
                OfflineController.g(self, expected, controller, id)
            }

            6 ->
            {
                val self = receiver as CoreClient
                val query = dataArg as CoreQuery
                val aggregateFields = idArg as AggregateFieldList
                val result = extraArg as TaskCompletionSource<*>

                val syncEngine = self.syncEngine
                val remoteStore = syncEngine.remoteStore

                val task: Task<*>
                // Without network access nothing is sent. The task fails at once with UNAVAILABLE,
                // and the same listeners below receive that failure.
                if (remoteStore.canUseNetwork)
                {
                    val datastore = remoteStore.datastore
                    val serializer = datastore.serializer

                    // Builds the query's target at most once and then reuses it. Locking on the
                    // query stops two threads from building it at the same time.
                    val target = synchronized(query) {
                        if (query.memoizedTarget == null)
                        {
                            query.memoizedTarget = query.toTarget(query.orderBy)
                        }
                        query.memoizedTarget
                    }

                    val queryTarget = serializer.encodeQueryTarget(target)

                    val alias = HashMap<String, String>()
                    val protoAggregations = AggregationQuery.newBuilder()
                    val structured = queryTarget.structuredQuery()
                    // Each direct setter on a builder's instance is preceded by copyOnWrite, the
                    // protobuf-lite rule that keeps any message already built from that builder
                    // unchanged.
                    protoAggregations.copyOnWrite()
                    AggregationQuery.setStructuredQuery(protoAggregations.instance as AggregationQuery, structured)

                    // Generated aliases count up from 1 and advance only for aggregations that are
                    // kept.
                    var index = 1
                    val fields = ArrayList<Any>()

                    fun generateNextAlias() : String  {
                        val nextAlias = "aggregate_$index"
                        index++
                        return nextAlias
                    }

                    val aliased = HashSet<String>()

                    for (aggregation in aggregateFields as ArrayList<AggregationSpec>)
                    {
                        // An aggregation whose alias has already been seen is skipped, so the
                        // first one wins. Example: aliases total, total, avg map aggregate_1 to
                        // total and aggregate_2 to avg, giving two protos.
                        if (aliased.contains(aggregation.alias)) continue

                        val aggregationAlias = aggregation.alias

                        aliased.add(aggregationAlias)
                        val nextAlias = generateNextAlias()
                        // The map goes from generated alias to caller alias and is passed below to
                        // the continuation that handles the responses.
                        alias[nextAlias] = aggregationAlias

                        val aggregate = AggregationProto.newBuilder()
                        val fieldReference = FieldReference.newBuilder()
                        // A field reference is built for every aggregation, but only sum and
                        // average attach it; count uses the default CountProto.
                        val fieldPath = aggregation.fieldPath()
                        fieldReference.copyOnWrite()
                        FieldReference.setFieldPath(fieldReference.instance as FieldReference, fieldPath)

                        val field = fieldReference.build() as FieldReference

                        if (aggregation is CountAggregate)
                        {
                            val count = CountProto.defaultInstance()
                            aggregate.copyOnWrite()
                            AggregationProto.setCount(aggregate.instance as AggregationProto, count)
                        }
                        else if (aggregation is SumAggregate)
                        {
                            val sumBuilder = SumProto.newBuilder()
                            sumBuilder.copyOnWrite()
                            SumProto.setField(sumBuilder.instance as SumProto, field)
                            val sum = sumBuilder.build() as SumProto
                            aggregate.copyOnWrite()
                            AggregationProto.setSum(aggregate.instance as AggregationProto, sum)
                        }
                        else if (aggregation is AverageAggregate)
                        {
                            val avg = AverageProto.newBuilder()
                            avg.copyOnWrite()
                            AverageProto.setField(avg.instance as AverageProto, field)
                            val average = avg.build() as AverageProto
                            aggregate.copyOnWrite()
                            AggregationProto.setAvg(aggregate.instance as AggregationProto, average)
                        }
                        else
                        {
                            // Any other aggregation type throws out of run() itself, so no task is
                            // formed and the listeners at the end are never attached.
                            throw java.lang.RuntimeException("Unsupported aggregation")
                        }

                        aggregate.copyOnWrite()
                        // The proto carries the generated alias, never the caller's alias.
                        AggregationProto.setAlias(aggregate.instance as AggregationProto, nextAlias)
                        fields.add(aggregate.build() as AggregationProto)
                    }

                    protoAggregations.copyOnWrite()
                    AggregationQuery.addAllAggregations(protoAggregations.instance as AggregationQuery, fields)

                    val aggregationQuery = protoAggregations.build() as AggregationQuery
                    val builder = AggregationRequest.newBuilder()
                    val parent = queryTarget.parent()
                    builder.copyOnWrite()
                    // The parent comes from the same encoded target that supplied the structured
                    // query above.
                    AggregationRequest.setParent(builder.instance as AggregationRequest, parent)
                    builder.copyOnWrite()
                    AggregationRequest.setStructuredAggregationQuery(builder.instance as AggregationRequest, aggregationQuery)

                    val channel = datastore.channel

                    // The method descriptor is built once and cached.
                    var runAggregationQueryMethod = FirestoreService.runAggregationQueryMethod

                    // Double-checked initialization: the field is read again under the class lock,
                    // so a thread that loses the race reuses the descriptor the winner built.
                    if (runAggregationQueryMethod == null)
                    {
                        synchronized(FirestoreService::class.java)
                        {
                            runAggregationQueryMethod = FirestoreService.runAggregationQueryMethod
                            if (runAggregationQueryMethod == null)
                            {
                                val methodBuilder = MethodDescriptor.newBuilder()
                                methodBuilder.type = MethodType.SERVER_STREAMING
                                methodBuilder.fullMethodName = MethodDescriptor.generateFullMethodName("google.firestore.v1.Firestore",
                                                                                                       "RunAggregationQuery")
                                methodBuilder.sampledToLocalTracing = true
                                val requestTypeOfT = AggregationRequest.defaultInstance()
                                methodBuilder.requestMarshaller = ProtoMarshaller(requestTypeOfT)
                                val responseTypeOfT = AggregationResponse.defaultInstance()
                                methodBuilder.responseMarshaller = ProtoMarshaller(responseTypeOfT)
                                runAggregationQueryMethod = methodBuilder.build()
                                FirestoreService.runAggregationQueryMethod = runAggregationQueryMethod
                            }
                        }
                    }

                    val request = builder.build() as AggregationRequest

                    val responses = TaskCompletionSource<Any?>()
                    // Once the channel task completes, the call is prepared on the queue's
                    // executor. Its completion listener then runs on the async queue executor with
                    // the responses source and the request.
                    val callProvider = channel.callProvider

                    (callProvider.channelTask as Task<Any?>)
                        .continueWithTask(
                            (callProvider.queue as TaskQueue).executor,
                            TaskContinuation(16,
                                             callProvider,
                                             runAggregationQueryMethod)).addOnCompleteListener(
                            channel.asyncQueue.executor,
                            v_2(channel, responses, request))
                    // The raw responses are mapped on the datastore worker executor, using the
                    // alias map built above.
                    task = responses.task.continueWith(datastore.workerQueue.executor, TaskContinuation(15, datastore, alias))
                }
                else
                {
                    task = Tasks.forException<Any>(FirestoreError("Failed to get result from server.",
                                                                  ErrorCode.UNAVAILABLE))
                }

                // Both the success and failure listeners are given result, covering the server
                // path and the UNAVAILABLE path alike.
                task
                    .addOnSuccessListener(s_2(1, result))
                    .addOnFailureListener(t_2(1, result))
            }

            7 ->
            {
                // Kinds 7 to 9 and the last branch share one shape. Each sends the client instance
                // and the callback's arguments as one list over a channel named for the callback,
                // using the registrar's messenger and codec and a new ResultListener.
                val reply = ResultListener(0)
                val self = receiver as ClientInstance
                val api = self.api
                val view = dataArg as WebView
                val dontResend = idArg as Message
                val resend = extraArg as Message
                val registrar = api.registrar
                val codec = registrar.codec()
                MessageChannel(registrar.messenger as Messenger,
                               "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                               codec,
                               null)
                    .send(listOf(self, view, dontResend, resend), ReplyHandler(2, reply))
            }

            8 ->
            {
                val reply = ResultListener(0)
                val self = receiver as ClientInstance
                val api = self.api
                val view = dataArg as WebView
                val handler = idArg as SslErrorHandler
                val error = extraArg as SslError
                val registrar = api.registrar
                val codec = registrar.codec()
                MessageChannel(registrar.messenger as Messenger,
                               "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                               codec,
                               null)
                    .send(listOf(self, view, handler, error), ReplyHandler(3, reply))
            }

            9 ->
            {
                val reply = ResultListener(0)
                val self = receiver as ClientInstance
                val api = self.api
                val view = dataArg as WebView
                val request = idArg as WebResourceRequest
                val error = extraArg as WebResourceError
                val registrar = api.registrar
                val codec = registrar.codec()
                MessageChannel(registrar.messenger as Messenger,
                               "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                               codec,
                               null)
                    .send(listOf(self, view, request, error), ReplyAdapter(reply, 13))
            }

            else ->
            {
                // Reached for every kind not matched above, including negative ones. The casts in
                // this branch throw unless the slots hold a WebView, a request and a response.
                val reply = ResultListener(0)
                val self = receiver as ClientInstance
                val api = self.api
                val view = dataArg as WebView
                val request = idArg as WebResourceRequest
                val response = extraArg as WebResourceResponse
                val registrar = api.registrar
                val codec = registrar.codec()
                MessageChannel(registrar.messenger as Messenger,
                               "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                               codec,
                               null)
                    .send(listOf(self, view, request, response), ReplyCallback(22, reply))
            }
        }
    }
}
