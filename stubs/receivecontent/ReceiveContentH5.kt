// Stand-in for androidx.core receive-content helpers (ContentInfoCompat builders, ViewCompat.performReceiveContent; not served by any reachable registry).
package receivecontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import widget.Host

/** The received-content payload: the clip, its source, the link URI and the extras. */
class ContentPayload(
    @JvmField val clip: ClipData,
    @JvmField val source: Int,
    @JvmField val linkUri: Uri?,
    @JvmField val extras: Bundle?
)

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

/** The pre-API-31 builder: the caller fills the clip and source fields directly. */
class ContentBuilderLegacy : ContentBuilder {
    @JvmField
    var clip: ClipData? = null

    @JvmField
    var source: Int = 0

    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): Any = ContentPayload(clip!!, source, linkUri, extras)
}

object ContentSupport {
    /**
     * Offers [payload] to the host's listener first, then to the host's default handling.
     * Returns the part that was not consumed, or null if all of it was.
     */
    @JvmStatic
    fun performReceiveContent(host: Host, payload: Any): Any? {
        val listener = host.receiveContentListener
        val remaining = if (listener != null) listener.onReceiveContent(host, payload) else payload
        return if (remaining == null) null else host.onReceiveContent(remaining)
    }
}
