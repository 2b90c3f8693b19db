/*
 * Tests AppCheckManager with a direct executor, real SharedPreferences and a refresher that
 * records the delays it receives. The tests cover how an arriving token is cached, saved as JSON
 * with a type, sent to listeners and scheduled for refresh. They also cover how a debug secret is
 * exchanged and how a stored token is restored or dropped. A TokenRequest run under tag 3 drives
 * each fetch.
 */
package app.dispatch

import android.content.Context
import app.bridge.CallbackAdapter
import appcheck.AppCheckManager
import appcheck.AppToken
import appcheck.TokenRefresher
import appcheck.TokenStorage
import appcheckplugin.TokenStreamHandler
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import credentials.AppCheckTokenProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import push.TokenRequest
import tokenexchange.ExchangeClient
import tokenexchange.TokenExchanger
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class AppCheckJobsTest {
    /**
     * Runs every task inline, so each task has completed before the next assertion.
     */
    private val direct = Executor { it.run() }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appcheck", Context.MODE_PRIVATE)
    /**
     * Holds each delay handed to the refresher, in milliseconds.
     */
    private val delays = ArrayList<Long>()
    private val key = "com.google.firebase.appcheck.APP_CHECK_TOKEN"
    private val type = "com.google.firebase.appcheck.TOKEN_TYPE"

    private fun manager(source: AppCheckManager.TokenSource) =
        AppCheckManager(TokenStorage { prefs }, direct, source, TokenRefresher { delays += it })

    /**
     * Returns token, receipt time and expiry of the cached token, and fails if no token is cached.
     */
    private fun fields(m: AppCheckManager) = m.cachedToken!!.let { listOf(it.token, it.receivedAt, it.expiresIn) }

    @Test
    fun arrivingTokenIsCachedPersistedSentAndScheduled() {
        val m = manager { Tasks.forResult<Any?>(AppToken("t", 0, 400000)) }
        val provider = AppCheckTokenProvider()
        CallbackAdapter(provider, 13).onProviderReady { m }
        val events = ArrayList<Any?>()
        m.addTokenListener { events += it.token }
        m.streamHandlers += TokenStreamHandler { events += it }
        TaggedRunnable(TokenRequest(m, direct), 3).run()
        assertEquals(m, provider.appCheck)
        assertEquals(listOf("t", 0L, 400000L), fields(m))
        assertEquals("""{"token":"t","receivedAt":0,"expiresIn":400000}""", prefs.getString(key, null))
        assertEquals("DEFAULT_APP_CHECK_TOKEN", prefs.getString(type, null))
        // Because receivedAt is 0, the refresh time of 340000 lies far in the past, so the delay
        // passed to the refresher is negative.
        assertEquals(340000L, m.refresher.nextRefreshTimeMillis)
        assertTrue(delays.single() < 0)
        // Both sinks receive the token. The stream handler gets a map and the token listener gets
        // the plain string, in the recorded order.
        assertEquals(listOf(mapOf("token" to "t"), "t"), events)
        // A supplier that returns null clears provider.appCheck again.
        CallbackAdapter(provider, 13).onProviderReady { null }
        assertNull(provider.appCheck)
    }

    @Test
    fun debugSecretIsExchangedAndAMissingOneRetries() {
        val client = ExchangeClient(1000)
        val m = manager(TokenExchanger(direct, client, "secret"))
        TaggedRunnable(TokenRequest(m, direct), 3).run()
        assertEquals("secret", m.cachedToken!!.token)
        assertEquals("""{"debug_token":"secret"}""", String(client.requests.single()))
        // A missing debug secret leads to exactly one retry delay of 30000 ms.
        TaggedRunnable(TokenRequest(manager(TokenExchanger(direct, client, null)), direct), 3).run()
        assertEquals(listOf(30000L), delays)
    }

    @Test
    fun storedTokenIsRestoredAtStart() {
        val none = AppCheckManager.TokenSource { Tasks.forResult(null) }
        prefs.edit().putString(key, """{"token":"d","receivedAt":5,"expiresIn":9}""")
            .putString(type, "DEFAULT_APP_CHECK_TOKEN").commit()
        // A stored token of DEFAULT type is parsed and restored while the manager is constructed,
        // and its stored-token task is already complete.
        manager(none).let { assertTrue(it.storedTokenTask.isComplete); assertEquals(listOf("d", 5L, 9L), fields(it)) }
        // With UNKNOWN type the stored string becomes the token unparsed.
        prefs.edit().putString(key, "raw").putString(type, "UNKNOWN_APP_CHECK_TOKEN").commit()
        val held = manager(none)
        assertEquals("raw", held.cachedToken!!.token)
        prefs.edit().putString(type, "OTHER").commit()
        // After the type changes to "OTHER", the tag 2 run keeps the cached token in memory but
        // leaves the preferences empty.
        TaskRunnable(2, held, TaskCompletionSource<Void?>()).run()
        assertEquals("raw", held.cachedToken!!.token)
        assertEquals(emptyMap<String, Any?>(), prefs.all)
    }
}
