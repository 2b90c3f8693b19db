// Stand-in for Firestore's auth / App Check credential providers and a credential-manager callback (not served by any reachable registry).
package credentials

import appcheck.TokenChangeEvent
import appcheckinterop.AppCheckInterop
import appcheckinterop.AppCheckTokenListener
import authinternal.AuthInstance

class AppCheckTokenProvider {
    @JvmField var appCheck: AppCheckInterop? = null

    @JvmField val tokenListener: AppCheckTokenListener =
        object : AppCheckTokenListener {
            // Drops events; Firestore forwards new tokens to its listener.
            override fun onTokenChanged(event: TokenChangeEvent) {}
        }
}

class AuthCredentialsProvider {
    @JvmField var authProvider: AuthInstance? = null

    @JvmField var tokenCounter = 0

    @JvmField val idTokenListener: Runnable = Runnable { onAuthProviderSet() }

    @Synchronized
    fun onAuthProviderSet() {
        tokenCounter++
    }
}

interface ResultCallback {
    fun onResult(result: Any?)

    fun onError(error: Exception)
}
