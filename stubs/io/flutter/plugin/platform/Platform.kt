// Stand-in for obfuscated Flutter platform classes.
package io.flutter.plugin.platform

import android.util.Log

open class q_2 {
    @JvmField
    var flag: Boolean? = null

    fun f(z: Boolean) {
        flag = z
    }
}

/** Firestore's online-state tracker: [a] the state (1 unknown, 2 online, 3 offline), [d] the timer handle. */
open class x_2 {
    @JvmField
    var a: Int = 1

    @JvmField
    var d: Any? = null

    fun a(message: String) {
        Log.w("OnlineStateTracker", message)
    }

    fun d(state: Int) {
        a = state
    }
}
