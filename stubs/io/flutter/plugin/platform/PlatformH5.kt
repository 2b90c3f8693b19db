// Stand-in for obfuscated Flutter platform classes (not served by any reachable registry).
package io.flutter.plugin.platform

import android.util.Log

/** Platform-view internals: records the last flag it was given. */
open class q_2 {
    @JvmField
    var flag: Boolean? = null

    fun f(z: Boolean) {
        flag = z
    }
}

/**
 * Firestore's online-state tracker. [a] is the state (1 = unknown, 2 = online, 3 = offline),
 * [d] the online-state timer handle; state changes go to [listener].
 */
open class x_2(private val listener: (Int) -> Unit = {}) {
    @JvmField
    var a: Int = 1

    @JvmField
    var d: Any? = null

    /** The offline warning, logged once. */
    @JvmField
    var offlineWarning: String? = null

    fun a(message: String) {
        if (offlineWarning == null) {
            offlineWarning = message
            Log.w("OnlineStateTracker", message)
        }
    }

    fun d(state: Int) {
        if (state != a) {
            a = state
            listener(state)
        }
    }
}
