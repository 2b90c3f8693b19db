// Stand-in for the Flutter deferred-component channel's method-call handler.
package handlers

import methodchannel.ChannelCall
import methodchannel.ChannelMethodHandler
import methodchannel.ChannelResult

// With no deferred-component manager every method is not implemented.
class CallHandler(@JvmField val target: Any?, @JvmField val kind: Int) : ChannelMethodHandler {
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        result.notImplemented()
    }
}
