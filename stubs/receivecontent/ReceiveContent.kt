// Stand-in for androidx.core receive-content helpers (ContentInfoCompat builders, ViewCompat.performReceiveContent).
package receivecontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import clipcontent.ClipContentBuilder
import widget.Host

class ContentPayload(
    @JvmField val clip: ClipData,
    @JvmField val source: Int,
    @JvmField val linkUri: Uri?,
    @JvmField val extras: Bundle?
)

interface ContentBuilder {
    /**
     * Returns nothing here, unlike ContentInfoCompat.Builder, whose setters return the builder for
     * chaining.
     */
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

// The legacy builder's fields are filled directly by its caller.
class ContentBuilderLegacy : ClipContentBuilder(null, 0)

object ContentSupport {
    @JvmStatic
    fun performReceiveContent(host: Host, payload: Any): Any? {
        val listener = host.receiveContentListener
        val remaining = if (listener != null) listener.onReceiveContent(host, payload) else payload
        return if (remaining == null) null else host.onReceiveContent(remaining)
    }
}
