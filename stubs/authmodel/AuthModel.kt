// Stand-in for Firebase Auth's credential and multi-factor assertion types (not served by any reachable registry).
package authmodel

import com.google.firebase.auth.FirebaseAuth

abstract class AuthAssertion

class AuthCredentialPhone private constructor(
    @JvmField val verificationId: String?,
    @JvmField val smsCode: String?,
) {
    companion object {
        @JvmStatic
        fun create(verificationId: String?, smsCode: String?): AuthCredentialPhone =
            AuthCredentialPhone(verificationId, smsCode)
    }
}

class AuthCredentialPhoneAssertion(@JvmField val credential: AuthCredentialPhone) : AuthAssertion()

class AuthCredentialTotpAssertion : AuthAssertion()

class AuthResultCallback(auth: FirebaseAuth)
