// Stand-in for the Flutter deferred-component channel's method-call handler.
package handlers

import methodchannel.ChannelCall
import methodchannel.ChannelMethodHandler
import methodchannel.ChannelResult

/** Kind 5 handles the deferred-component channel; with no deferred-component manager every method is not implemented. */
class CallHandler(@JvmField val target: Any?, @JvmField val kind: Int) : ChannelMethodHandler {
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        result.notImplemented()
    }
}
