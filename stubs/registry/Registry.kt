// Stand-in for the Firebase app registry and the plugin registry tables (not served by any reachable registry).
package registry

import firebaseapp.AppInstance

object AppRegistry {
    @JvmField
    val instances: MutableMap<String, AppInstance> = HashMap()
}

class Registry {
    @Volatile
    @JvmField
    var finished: Boolean = false

    fun finish() {
        finished = true
    }
}
