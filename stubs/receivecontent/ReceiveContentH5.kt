// Stand-in for androidx.core receive-content helpers (ContentInfoCompat builders, ViewCompat.performReceiveContent).
package receivecontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import widget.Host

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
    @JvmStatic
    fun performReceiveContent(host: Host, payload: Any): Any? {
        val listener = host.receiveContentListener
        val remaining = if (listener != null) listener.onReceiveContent(host, payload) else payload
        return if (remaining == null) null else host.onReceiveContent(remaining)
    }
}
