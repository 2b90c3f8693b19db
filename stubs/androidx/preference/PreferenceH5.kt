// Stand-in for androidx.preference (not served by any reachable registry).
package androidx.preference

import android.content.Context

open class Preference(context: Context) {
    /** The preference's Context (obfuscated mContext). */
    @JvmField
    val a: Context = context
}

open class EditTextPreference(context: Context) : Preference(context)
