// Stand-in for the Firebase App Check interop interfaces (not served by any reachable registry).
package appcheckinterop

import appcheck.TokenChangeEvent

interface AppCheckInterop {
    fun addTokenListener(l: AppCheckTokenListener)
}

fun interface AppCheckTokenListener {
    fun onTokenChanged(event: TokenChangeEvent)
}
