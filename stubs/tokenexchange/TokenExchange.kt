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

/** The debug provider (a token source). */
class TokenExchanger(
    @JvmField val executor: Executor,
    @JvmField val client: ExchangeClient,
    @JvmField val debugSecret: String?,
) : AppCheckManager.TokenSource {
    override fun getToken(): Task<Any?> =
        Tasks.forResult<Any?>(debugSecret).onSuccessTask(executor, CallbackAdapter(this, 3))
}

class TokenRequest(
    @JvmField val token: String?,
    private val kind: Int,
) {
    fun toJson(): String = JSONObject().put("debug_token", token).toString()
}

class ExchangeCallable(
    private val kind: Int,
    private val exchanger: TokenExchanger,
    private val request: TokenRequest,
) : Callable<Any?> {
    override fun call(): Any? = exchanger.client.exchange(request.toJson().toByteArray(Charsets.UTF_8))
}

/** The exchange endpoint: records each body and answers with a token made from its debug secret. */
class ExchangeClient(@JvmField val timeToLiveMillis: Long) {
    @JvmField
    val requests: MutableList<ByteArray> = ArrayList()

    @Synchronized
    fun exchange(body: ByteArray): AppToken {
        requests.add(body)
        val json = JSONObject(String(body, Charsets.UTF_8))
        val secret = json.optString("debug_token", "")
        require(secret.isNotEmpty()) { "Exchange request has no debug token" }
        // Hands back the debug secret as the token; App Check's exchange issues a new token.
        return AppToken(secret, System.currentTimeMillis(), timeToLiveMillis)
    }
}
