// Stand-in for androidx.preference's Preference.SummaryProvider.
package prefs

import androidx.preference.Preference

interface SummaryProvider {
    fun provideSummary(preference: Preference): CharSequence?
}
