// Stand-in for play-services Dynamite module version selection.
package modules

import android.content.Context

class Selection {
    @JvmField
    var localVersion: Int = 0

    @JvmField
    var remoteVersion: Int = 0

    @JvmField
    var choice: Int = 0
}

interface VersionSource {
    fun getLocalVersion(context: Context, moduleId: String): Int

    fun getRemoteVersion(context: Context, moduleId: String, forceStaging: Boolean): Int
}

interface VersionPolicy {
    fun select(context: Context, moduleId: String, resolver: VersionSource): Selection
}
