// Stand-in for androidx.emoji2's font-request metadata loader.
package emoji

import android.content.Context
import android.net.Uri
import common.Composite

open class FontMetadataLoader(
    @JvmField val context: Context,
    @JvmField val providerHelper: FontProvider
) {
    @JvmField
    val lock: Any = Any()

    @JvmField
    var callback: LoaderCallback? = null

    fun fetchFont(): FontInfo = providerHelper.fetchFont(context)

    fun cleanUp() {
        synchronized(lock) {
            // This stub only drops the callback; emoji2's cleanUp also unregisters its content
            // observer and stops pending retries.
            callback = null
        }
    }

    fun interface FontProvider {
        fun fetchFont(context: Context): FontInfo
    }

    interface LoaderCallback {
        fun onLoaded(repo: Composite)

        fun onFailed(error: Throwable?)
    }

    // resultCode 0 = OK, 2 = not yet available.
    class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)
}
