/*
 * Tests how CallbackAdapter resolves a multi-factor sign-in through a resolver held in
 * MultiFactorRegistry under tag 9, and how it wires credential providers to a FirebaseAuth
 * instance under tag 12. Each test instance starts its own app, and the auth client of that app
 * records every sign-in request. tearDown clears both registry maps and deletes the app, so no
 * resolver, assertion or app carries over into the next test. Replies are read synchronously from
 * the callback that is passed to onMessage.
 */
package app.bridge

import appcore.AppHandle
import authinternal.AuthApiClient.SignInResult
import authinternal.MultiFactorResolver
import authinternal.MultiFactorSession
import authmodel.AuthAssertion
import authmodel.AuthCredentialPhoneAssertion
import authmodel.AuthCredentialTotpAssertion
import authplugin.MultiFactorRegistry
import authplugin.PhoneCredentialMessage
import com.google.firebase.auth.FirebaseAuth
import credentials.AuthCredentialsProvider
import firebaseapp.AppOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthSignInJobsTest {
    /**
     * System.nanoTime() is appended to the app name so that each test instance initializes a
     * distinct app.
     */
    private val app = AppHandle.initialize(AppOptions("id", "key", null, null, null, null, "p"), null, "auth-" + System.nanoTime())
    private val auth = FirebaseAuth.getInstance(app)

    @After fun tearDown() {
        MultiFactorRegistry.resolvers.clear()
        MultiFactorRegistry.assertions.clear()
        app.delete()
    }

    /**
     * Registers resolver "r" with this app's name, the given session id and "user-1", then sends
     * args as one list. The return value is whatever the adapter handed to its reply callback, or
     * null if it never replied.
     */
    private fun resolve(sessionId: String?, vararg args: Any?): Any? {
        MultiFactorRegistry.resolvers["r"] = MultiFactorResolver(app.name, MultiFactorSession(sessionId), "user-1")
        var reply: Any? = null
        CallbackAdapter(null, 9).onMessage(arrayListOf(*args), { reply = it })
        return reply
    }

    @Test fun phoneCredentialResolvesToSuccessReply() {
        val reply = resolve("s-1", "r", PhoneCredentialMessage("v-1", "123456"), null) as List<*>
        val result = reply.single() as SignInResult
        assertEquals(listOf(result), auth.apiClient.requests)
        assertEquals("user-1", result.user)
        assertEquals("s-1", result.sessionId)
        assertEquals("123456", (result.assertion as AuthCredentialPhoneAssertion).credential.smsCode)
    }

    @Test fun resolutionRules() {
        // An unknown resolver id produces a reply of code, message and null details instead of an
        // exception.
        assertEquals(listOf("unknown", "Resolver not found", null), resolve("s", "missing", null, null))

        val totp = AuthCredentialTotpAssertion()
        MultiFactorRegistry.assertions["t"] = totp
        auth.tenantId = "tenant"
        val result = (resolve("s-2", "r", null, "t") as List<*>).single() as SignInResult
        assertSame(totp, result.assertion)
        assertEquals("s-2" to "tenant", result.sessionId to result.tenantId)

        // The request list is cleared here so that the final check proves none of the failing
        // calls below reached the API client.
        auth.apiClient.requests.clear()
        // Each of these throws a specific exception: an empty session id, an assertion id that was
        // never registered, and an assertion that is neither a phone assertion nor a TOTP
        // assertion.
        assertThrows(IllegalArgumentException::class.java) { resolve("", "r", null, "t") }
        assertThrows(NullPointerException::class.java) { resolve("s", "r", null, "none") }
        MultiFactorRegistry.assertions["o"] = object : AuthAssertion() {}
        assertTrue(assertThrows(IllegalArgumentException::class.java) { resolve("s", "r", null, "o") }.message!!.startsWith("multiFactorAssertion must be either"))
        assertTrue(auth.apiClient.requests.isEmpty())
    }

    @Test fun providerReadyWiresListenerAndCountsController() {
        val first = AuthCredentialsProvider()
        val second = AuthCredentialsProvider()
        // onProviderReady runs twice against the same auth instance. The refresh controller
        // captured after the first call must be reused by the second, which brings its listener
        // count to 2.
        CallbackAdapter(first, 12).onProviderReady { auth }
        val controller = auth.refreshController
        CallbackAdapter(second, 12).onProviderReady { auth }
        assertSame(auth, first.authProvider)
        assertEquals(1, first.tokenCounter)
        assertEquals(listOf(first.idTokenListener, second.idTokenListener), auth.idTokenListeners)
        assertSame(controller, auth.refreshController)
        assertEquals(2, controller.listenerCount)
        assertThrows(NullPointerException::class.java) {
            // An auth instance built from null makes onProviderReady throw NullPointerException.
            CallbackAdapter(AuthCredentialsProvider(), 12).onProviderReady { FirebaseAuth(null) }
        }
    }
}
