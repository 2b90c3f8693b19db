// Stand-in for the Firebase App Check token refresher and its failure listener (not served by any reachable registry).
package push

import appcheck.AppCheckManager
import com.google.android.gms.tasks.OnFailureListener
import java.util.concurrent.Executor

/** The token refresher of [client]; after a failed refresh it retries with a growing back-off delay. */
open class TokenRequest(
    @JvmField val client: AppCheckManager,
    @JvmField val executor: Executor,
) {
    /** The current back-off delay in ms; 0 until the first failure. */
    @JvmField
    var retryDelayMillis: Long = 0L

    fun retryAfterFailure() {
        retryDelayMillis = when {
            retryDelayMillis == 0L -> INITIAL_RETRY_DELAY_MILLIS
            retryDelayMillis * 2 < MAX_RETRY_DELAY_MILLIS -> retryDelayMillis * 2
            else -> MAX_RETRY_DELAY_MILLIS
        }
        client.refresher.scheduler.scheduleRefresh(retryDelayMillis)
    }

    companion object {
        const val INITIAL_RETRY_DELAY_MILLIS = 30_000L
        const val MAX_RETRY_DELAY_MILLIS = 960_000L
    }
}

/** Kind 0: a token refresh of [target] (a TokenRequest) failed, so another one is scheduled. */
class FailureHandler(
    private val target: Any?,
    private val kind: Int,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> (target as TokenRequest).retryAfterFailure()
            else -> throw IllegalStateException("Unknown FailureHandler kind $kind")
        }
    }
}
