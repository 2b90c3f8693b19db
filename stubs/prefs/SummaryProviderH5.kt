// Stand-in for androidx.preference's Preference.SummaryProvider (not served by any reachable registry).
package prefs

import androidx.preference.Preference

interface SummaryProvider {
    fun provideSummary(preference: Preference): CharSequence?
}
