// Stand-in for androidx.core's font request callback (not served by any reachable registry).
package fonts

import android.graphics.Typeface

open class FontRequestCallback {
    /** Called with the loaded typeface; callers override it. */
    open fun onTypefaceRetrieved(typeface: Typeface) {
    }
}
