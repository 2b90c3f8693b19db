// Stand-in for the Firebase App Check SDK's manager, token, storage and refresher (not served by any reachable registry).
package appcheck

import android.content.Context
import android.content.SharedPreferences
import app.dispatch.TaskRunnable
import appcheckinterop.AppCheckInterop
import appcheckinterop.AppCheckTokenListener
import appcheckplugin.TokenStreamHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONException
import org.json.JSONObject
import sources.ValueSource
import java.util.Base64
import java.util.concurrent.Executor

/** The token manager, also known as TokenManager. Loads the stored token on [executor] when created. */
open class AppCheckManager(
    @JvmField val storage: TokenStorage,
    @JvmField val executor: Executor,
    @JvmField val tokenSource: TokenSource,
    @JvmField val refresher: TokenRefresher,
) : AppCheckInterop {
    @Volatile
    @JvmField
    var cachedToken: TokenState? = null

    @JvmField
    val streamHandlers: ArrayList<TokenStreamHandler> = ArrayList()

    @JvmField
    val tokenListeners: ArrayList<AppCheckTokenListener> = ArrayList()

    init {
        executor.execute(TaskRunnable(2, this, TaskCompletionSource<Void?>()))
    }

    override fun addTokenListener(l: AppCheckTokenListener) {
        tokenListeners.add(l)
        refresher.listenerCount = tokenListeners.size
        val token = cachedToken
        if (token != null && token.receivedAt + token.expiresIn > System.currentTimeMillis()) {
            l.onTokenChanged(TokenChangeEvent.from(token))
        }
    }

    /** The App Check provider that is asked for a fresh token. */
    interface TokenSource {
        fun getToken(): Task<Any?>
    }
}

typealias TokenManager = AppCheckManager

/** An App Check token: the token string, when it was received and its lifetime (both in ms). */
open class AppToken(
    @JvmField val token: String,
    @JvmField val receivedAt: Long,
    @JvmField val expiresIn: Long,
) {
    val receivedAtMillis: Long
        get() = receivedAt

    val expiresInMillis: Long
        get() = expiresIn

    companion object {
        /** Parses the JSON written by TaskRunnable job 3; returns null when it is not valid. */
        @JvmStatic
        fun fromJson(json: String): AppToken? =
            try {
                val obj = JSONObject(json)
                AppToken(obj.getString("token"), obj.getLong("receivedAt"), obj.getLong("expiresIn"))
            } catch (e: JSONException) {
                null
            }

        /** Wraps a raw JWT, taking receivedAt from `iat` and the lifetime from `exp - iat` where they can be read. */
        @JvmStatic
        fun fromRaw(raw: String): AppToken {
            var iat = 0L
            var exp = 0L
            val parts = raw.split(".")
            if (parts.size == 3) {
                try {
                    val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
                    iat = claims.optLong("iat", 0L)
                    exp = claims.optLong("exp", 0L)
                } catch (e: IllegalArgumentException) {
                    // not base64: claims stay 0
                } catch (e: JSONException) {
                    // not JSON: claims stay 0
                }
            }
            return AppToken(raw, iat * 1000L, (exp - iat) * 1000L)
        }

        @JvmStatic
        fun fromToken(raw: String): AppToken = fromRaw(raw)
    }
}

typealias TokenState = AppToken

/** Persists the token in SharedPreferences; [preferences] returns the same SharedPreferences every time. */
class TokenStorage(@JvmField val preferences: ValueSource) {
    constructor(context: Context, persistenceKey: String) : this(lazyPreferences(context, persistenceKey))

    companion object {
        @JvmField
        val logger: TokenLogger = TokenLogger("StorageHelper")

        private fun lazyPreferences(context: Context, persistenceKey: String): ValueSource {
            val prefs: Lazy<SharedPreferences> = lazy {
                context.getSharedPreferences(
                    "com.google.firebase.appcheck.store.$persistenceKey",
                    Context.MODE_PRIVATE,
                )
            }
            return ValueSource { prefs.value }
        }
    }
}

class TokenLogger(@JvmField val tag: String)

/** Plans the next refresh; a refresh is scheduled only with auto-refresh on and at least one listener. */
class TokenRefresher(@JvmField val scheduler: RefreshScheduler) {
    @JvmField
    var nextRefreshTimeMillis: Long = -1L

    @JvmField
    var autoRefreshEnabled: Boolean = true

    @JvmField
    var listenerCount: Int = 0

    fun shouldScheduleRefresh(): Boolean = autoRefreshEnabled && listenerCount > 0
}

fun interface RefreshScheduler {
    fun scheduleRefresh(delayMillis: Long)
}

/** The token result handed to AppCheckTokenListeners: the token string and no error. */
class TokenChangeEvent(@JvmField val token: String) {
    companion object {
        @JvmStatic
        fun from(token: TokenState): TokenChangeEvent = TokenChangeEvent(token.token)
    }
}
