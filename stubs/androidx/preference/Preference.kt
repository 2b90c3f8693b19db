// Stand-in for androidx.preference.
package androidx.preference

import android.content.Context

open class Preference(context: Context) {
    @JvmField
    val context: Context = context
}

open class EditTextPreference(context: Context) : Preference(context) {
    /**
     * Plain field; androidx persists set text.
     */
    var text: String? = null
}
