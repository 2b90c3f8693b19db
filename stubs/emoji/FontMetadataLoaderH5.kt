// Stand-in for androidx.emoji2's font-request metadata loader (not served by any reachable registry).
package emoji

import android.content.Context
import android.net.Uri
import common.Composite

/**
 * Loads the emoji font named by [providerHelper]. The load itself is app.dispatch.TaggedRunnable
 * tag 18; it reports to [callback] and then calls [cleanUp].
 */
open class FontMetadataLoader(
    @JvmField val context: Context,
    @JvmField val providerHelper: FontProvider
) {
    @JvmField
    val lock: Any = Any()

    @JvmField
    var callback: LoaderCallback? = null

    /** Asks the font provider for the emoji font; throws on provider errors. */
    fun fetchFont(): FontInfo = providerHelper.fetchFont(context)

    /** Releases the loader: the callback is dropped. */
    fun cleanUp() {
        synchronized(lock) {
            callback = null
        }
    }

    /** The font provider the loader asks (FontsContract in the real library). */
    fun interface FontProvider {
        fun fetchFont(context: Context): FontInfo
    }

    interface LoaderCallback {
        fun onLoaded(repo: Composite)

        fun onFailed(error: Throwable?)
    }

    /** One font file from the provider: resultCode 0 = OK, 2 = not yet available. */
    class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)
}
