// Stand-in for androidx.core's InputContentInfoCompat implementation.
package inputinfo

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/**
 * Unlike androidx's InputContentInfoCompatImpl, this interface has no releasePermission method.
 */
interface ContentInfoImpl {
    val description: ClipDescription

    fun contentUri(): Uri

    fun linkUri(): Uri?

    fun unwrap(): Any?

    fun requestPermission()
}

class PlatformContentInfo(private val info: InputContentInfo) : ContentInfoImpl {
    override val description: ClipDescription
        get() = info.description

    override fun contentUri(): Uri = info.contentUri

    override fun linkUri(): Uri? = info.linkUri

    override fun unwrap(): Any? = info

    override fun requestPermission() {
        info.requestPermission()
    }
}
