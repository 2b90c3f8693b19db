// Stand-in for androidx.core's font request callback.
package fonts

import android.graphics.Typeface

open class FontRequestCallback {
    open fun onTypefaceRetrieved(typeface: Typeface) {
    }
}
