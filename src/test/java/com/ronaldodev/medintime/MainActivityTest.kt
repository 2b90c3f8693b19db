/*
 * Tests MainActivity's launcher-icon channel through deliver(): changeIcon enables exactly one
 * launcher alias, getCurrentIcon reports which one, and bad or unknown calls leave the alias as it
 * was.
 */
package com.ronaldodev.medintime

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Component names relative to the package; "MainActivity" is the default entry and maps to the
     * icon name "default".
     */
    private val names = listOf("MainActivity", "CalculatorAlias", "NotesAlias", "WeatherAlias", "FitnessAlias", "MusicAlias")

    /**
     * Counts only components explicitly set to ENABLED; those still in the default state are not
     * listed.
     */
    private fun enabled(activity: MainActivity) = names.filter {
        activity.packageManager.getComponentEnabledSetting(ComponentName(activity, "${activity.packageName}.$it")) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    @Test
    fun iconChannelSwitchesAndReportsTheLauncherAlias() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("success default", deliver(activity, "getCurrentIcon", null))

        assertEquals("success true", deliver(activity, "changeIcon", mapOf("iconName" to "notes")))
        assertEquals(listOf("NotesAlias"), enabled(activity))
        assertEquals("success notes", deliver(activity, "getCurrentIcon", null))

        // An unknown icon name still reports true and falls back to the default MainActivity
        // entry.
        assertEquals("success true", deliver(activity, "changeIcon", mapOf("iconName" to "unknown")))
        assertEquals(listOf("MainActivity"), enabled(activity))
        assertEquals("success default", deliver(activity, "getCurrentIcon", null))

        // A missing iconName is rejected with INVALID_ARGUMENT before any component state changes.
        assertEquals("error INVALID_ARGUMENT Icon name is required", deliver(activity, "changeIcon", emptyMap<String, Any>()))
        assertEquals(listOf("MainActivity"), enabled(activity))
        assertEquals("not implemented", deliver(activity, "other", null))
    }
}
