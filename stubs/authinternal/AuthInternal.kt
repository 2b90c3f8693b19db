// Stand-in for Firebase Auth's internal types: backend client, multi-factor resolver and session, token refresher (not served by any reachable registry).
package authinternal

import appcore.AppHandle
import authmodel.AuthAssertion
import authmodel.AuthCredentialPhoneAssertion
import authmodel.AuthCredentialTotpAssertion
import authmodel.AuthResultCallback
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface AuthInstance

class MultiFactorSession(@JvmField val id: String?)

class MultiFactorResolver(
    @JvmField val appName: String,
    @JvmField val session: MultiFactorSession,
    @JvmField val user: Any?,
)

// Backend: records each finalize-sign-in request and answers with a result built from it.
class AuthApiClient {
    class SignInResult(
        @JvmField val user: Any?,
        @JvmField val assertion: AuthAssertion,
        @JvmField val sessionId: String?,
        @JvmField val tenantId: String?,
    )

    @JvmField val requests = ArrayList<SignInResult>()

    fun zza(
        app: AppHandle?,
        user: Any?,
        assertion: AuthCredentialPhoneAssertion,
        sessionId: String?,
        callback: AuthResultCallback,
    ): Task<Any?> = answer(SignInResult(user, assertion, sessionId, null))

    fun zza(
        app: AppHandle?,
        user: Any?,
        assertion: AuthCredentialTotpAssertion,
        sessionId: String?,
        tenantId: String?,
        callback: AuthResultCallback,
    ): Task<Any?> = answer(SignInResult(user, assertion, sessionId, tenantId))

    private fun answer(result: SignInResult): Task<Any?> {
        synchronized(requests) { requests.add(result) }
        return Tasks.forResult<Any?>(result)
    }
}

class RefreshController(app: AppHandle?) {
    @JvmField var listenerCount = 0

    fun updateListenerCount(count: Int) {
        listenerCount = count
    }
}

// These resolvers carry no pending linking credential, so the task passes through.
class ResolverContinuation(
    resolver: MultiFactorResolver,
    kind: Int,
) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> = task
}
