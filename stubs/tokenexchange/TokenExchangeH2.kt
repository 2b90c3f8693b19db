// Stand-in for the Firebase App Check debug provider and its token-exchange client (not served by any reachable registry).
package tokenexchange

import app.bridge.CallbackAdapter
import appcheck.AppCheckManager
import appcheck.AppToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/**
 * The debug App Check provider: getToken() exchanges [debugSecret] for a token on [executor]
 * (CallbackAdapter kind 3) through [client].
 */
class TokenExchanger(
    @JvmField val executor: Executor,
    @JvmField val client: ExchangeClient,
    @JvmField val debugSecret: String?,
) : AppCheckManager.TokenSource {
    override fun getToken(): Task<Any?> =
        Tasks.forResult<Any?>(debugSecret).onSuccessTask(executor, CallbackAdapter(this, 3))
}

/** Kind 0: the debug-token exchange request; its JSON body holds the secret as-is. */
class TokenRequest(
    @JvmField val token: String?,
    private val kind: Int,
) {
    fun toJson(): String {
        check(kind == 0) { "Unknown TokenRequest kind $kind" }
        return JSONObject().put("debug_token", token).toString()
    }
}

/** Kind 0: sends the request's JSON to the exchange endpoint and returns the token it answers with. */
class ExchangeCallable(
    private val kind: Int,
    private val exchanger: TokenExchanger,
    private val request: TokenRequest,
) : Callable<Any?> {
    override fun call(): Any? {
        check(kind == 0) { "Unknown ExchangeCallable kind $kind" }
        return exchanger.client.exchange(request.toJson().toByteArray(Charsets.UTF_8))
    }
}

/**
 * Stand-in for the exchange endpoint: records every body it is sent and answers with a token made
 * from the debug secret in it, valid for [timeToLiveMillis]. A body without a secret is rejected.
 */
class ExchangeClient(@JvmField val timeToLiveMillis: Long) {
    @JvmField
    val requests: MutableList<ByteArray> = ArrayList()

    @Synchronized
    fun exchange(body: ByteArray): AppToken {
        requests.add(body)
        val json = JSONObject(String(body, Charsets.UTF_8))
        val secret = json.optString("debug_token", "")
        require(secret.isNotEmpty()) { "Exchange request has no debug token" }
        return AppToken(secret, System.currentTimeMillis(), timeToLiveMillis)
    }
}
