// Stand-in for the Firebase App Check token refresher and its failure listener (not served by any reachable registry).
package push

import appcheck.AppCheckManager
import com.google.android.gms.tasks.OnFailureListener
import java.util.concurrent.Executor

/** The token refresher of [client]; a failed refresh schedules another one. */
open class TokenRequest(
    @JvmField val client: AppCheckManager,
    @JvmField val executor: Executor,
) {
    fun retryAfterFailure() {
        client.refresher.scheduler.scheduleRefresh(INITIAL_RETRY_DELAY_MILLIS)
    }

    companion object {
        const val INITIAL_RETRY_DELAY_MILLIS = 30_000L
    }
}

class FailureHandler(
    private val target: Any?,
    private val kind: Int,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        (target as TokenRequest).retryAfterFailure()
    }
}
