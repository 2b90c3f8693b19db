// Stand-in for the FlutterFire auth plugin's multi-factor registry, pigeon phone message and pigeon reply (not served by any reachable registry).
package authplugin

import authinternal.MultiFactorResolver
import authmodel.AuthAssertion
import messaging.MessageReply
import results.FlutterError

object MultiFactorRegistry {
    @JvmField val resolvers = HashMap<String, MultiFactorResolver>()

    @JvmField val assertions = HashMap<String, AuthAssertion>()
}

class PhoneCredentialMessage(
    @JvmField val verificationId: String?,
    @JvmField val smsCode: String?,
)

// Completes one pigeon call: a FlutterError is sent as [code, message, details], anything else as [value].
class ReplyCallback(
    @JvmField val result: ArrayList<Any?>,
    @JvmField val reply: MessageReply<Any?>,
    kind: Int,
) {
    fun reply(value: Any?) {
        if (value is FlutterError) {
            reply.reply(arrayListOf<Any?>(value.code, value.message, value.details))
        } else {
            result.add(0, value)
            reply.reply(result)
        }
    }
}
