// Stand-in for androidx.core's API 31+ content builder.
package clipcontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import receivecontent.ContentBuilder
import receivecontent.ContentPayload

open class ClipContentBuilder(@JvmField var clip: ClipData?, @JvmField var source: Int) : ContentBuilder {
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * A null clip fails here at build, unlike the platform builder, which rejects it when
     * constructed.
     */
    override fun build(): Any = ContentPayload(clip!!, source, linkUri, extras)
}
