/*
 * Tests two parts of a pigeon WebView bridge against a Messenger that records each message as a
 * channel name with its argument list. WebView client callbacks and a JavaScript channel message
 * must be forwarded under their channel names, with the sending proxy instance leading the
 * arguments. The instance manager's cleanup task must report each collected identifier once, drop
 * it from its maps, and keep reposting itself on the main looper until stopped is set.
 */
package app.source

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.dispatch2.DispatchRunnable
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import transport.Messenger
import webview.*

@RunWith(RobolectricTestRunner::class)
class WebViewBridgeJobsTest {
    private val messenger = Messenger()
    private val registrar = ApiRegistrar(messenger)
    // Channel-name prefix that every forwarded message starts with.
    private val api = "dev.flutter.pigeon.webview_flutter_android."

    @Test fun clientCallbacksAndPostMessageReachTheMessenger() {
        val client = ClientInstance(WebViewClientApi(registrar))
        val view = WebView(RuntimeEnvironment.getApplication())
        // Dynamic proxy: equals is identity and every other method returns null, so the recorded
        // request compares equal only to this same object.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { p, m, a -> if (m.name == "equals") p === a[0] else null }
        val handler = object : SslErrorHandler() {}
        val ssl = SslError(SslError.SSL_UNTRUSTED, SslCertificate("to", "by", "", ""), "https://x")
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "down"
        }
        val response = WebResourceResponse("text/html", "utf-8", null)
        val (m1, m2) = Message.obtain() to Message.obtain()
        val args = listOf(listOf(m1, m2), listOf(handler, ssl), listOf(request, error), listOf(request, response))
        // The job numbers 7 to 10 pair with args in order, and the same order is zipped with names
        // below; reordering either list breaks the match.
        args.forEachIndexed { i, (a, b) -> PlatformCallTask(client, view, a, b, 7 + i).run() }
        val channel = JsChannel(JsChannelApi(registrar))
        DispatchRunnable(21, channel, "hi").run()

        val names = listOf("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError")
        // Each expected client message is the callback name plus client, view and that callback's
        // two arguments.
        val expected = names.zip(args) { n, (a, b) -> "${api}WebViewClient.$n" to listOf(client, view, a, b) } +
            ("${api}JavaScriptChannel.postMessage" to listOf(channel, "hi"))
        assertEquals(expected, messenger.sent)
    }

    @Test fun cleanupRemovesCollectedIdsAndRepostsUntilStopped() {
        val manager = InstanceManager(registrar)
        // A weak reference on the manager's queue, entered under id 7 in both the reference and
        // instance maps, as a live registration would be.
        val ref = WeakReference<Any?>(Any(), manager.referenceQueue)
        manager.identifiersByReference[ref] = 7L
        manager.weakInstances[7L] = ref
        manager.strongInstances[7L] = "view"
        // Enqueuing by hand stands in for garbage collection, so the cleanup task finds the
        // reference on its next run.
        ref.enqueue()
        // 3000 ms of main-looper time lets the posted cleanup task run and repost itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("${api}PigeonInternalInstanceManager.removeStrongReference" to listOf(7L)), messenger.sent)
        assertTrue(manager.weakInstances.isEmpty() && manager.strongInstances.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").any { it.msg.endsWith(": 7") })
        // The task has reposted itself after handling id 7.
        assertTrue(manager.handler.hasCallbacks(manager.releaseTask))

        // With stopped set, the reference for id 8 is never reported: the sent count stays 1 and
        // the task is no longer queued.
        manager.stopped = true
        val other = WeakReference<Any?>(Any(), manager.referenceQueue)
        manager.identifiersByReference[other] = 8L
        other.enqueue()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(1, messenger.sent.size)
        assertFalse(manager.handler.hasCallbacks(manager.releaseTask))
    }
}
