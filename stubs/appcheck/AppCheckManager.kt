// Stand-in for the Firebase App Check SDK's manager, token, storage and refresher (not served by any reachable registry).
package appcheck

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

    /** Restores the stored token at start; completes once it has been read. */
    @JvmField
    val storedTokenTask: Task<Void?> = TaskCompletionSource<Void?>().also {
        executor.execute(TaskRunnable(2, this, it))
    }.task

    /**
     * Only the count reaches the refresher; unlike Firebase App Check, no current token is sent to
     * the new listener.
     */
    override fun addTokenListener(l: AppCheckTokenListener) {
        tokenListeners.add(l)
        refresher.listenerCount = tokenListeners.size
    }

    fun interface TokenSource {
        fun getToken(): Task<Any?>
    }
}

typealias TokenManager = AppCheckManager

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
        @JvmStatic
        fun fromJson(json: String): AppToken? =
            try {
                val obj = JSONObject(json)
                AppToken(obj.getString("token"), obj.getLong("receivedAt"), obj.getLong("expiresIn"))
            } catch (e: JSONException) {
                null
            }

        /** A raw JWT: receivedAt from `iat`, lifetime `exp - iat`, 0 where unreadable. */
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
                } catch (e: JSONException) {
                }
            }
            // A JWT with iat = 100 and exp = 160 gives receivedAt 100000 ms and expiresIn 60000
            // ms; unreadable claims leave both at 0.
            return AppToken(raw, iat * 1000L, (exp - iat) * 1000L)
        }

        @JvmStatic
        fun fromToken(raw: String): AppToken = fromRaw(raw)
    }
}

typealias TokenState = AppToken

/** [preferences] must return the same SharedPreferences every time. */
class TokenStorage(@JvmField val preferences: ValueSource) {
    companion object {
        @JvmField
        val logger: TokenLogger = TokenLogger("StorageHelper")
    }
}

class TokenLogger(@JvmField val tag: String)

class TokenRefresher(@JvmField val scheduler: RefreshScheduler) {
    @JvmField
    var nextRefreshTimeMillis: Long = -1L

    @JvmField
    var listenerCount: Int = 0

    fun shouldScheduleRefresh(): Boolean = listenerCount > 0
}

fun interface RefreshScheduler {
    fun scheduleRefresh(delayMillis: Long)
}

class TokenChangeEvent(@JvmField val token: String) {
    companion object {
        @JvmStatic
        fun from(token: TokenState): TokenChangeEvent = TokenChangeEvent(token.token)
    }
}
