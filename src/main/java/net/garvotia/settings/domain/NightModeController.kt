/*
 * Applies the chosen night mode immediately when the night-mode preference changes. The new value
 * goes to the host BaseActivity and is logged as an analytics event.
 */
package net.garvotia.settings.domain

import android.content.Context
import androidx.preference.Preference
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.ui.BaseActivity

class NightModeController(
    settingsFragment: SettingsFragment,
) {
    init {
        val context: Context = settingsFragment.requireContext()
        val key = context.getString(R.string.settings_nightMode)
        val nightModePreference = settingsFragment.findPreference<Preference>(key)!!
        nightModePreference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _: Preference, newValue: Any ->
                val baseActivity: BaseActivity = settingsFragment.requireActivity() as BaseActivity
                // The value is cast to String, so the preference has to produce string values.
                baseActivity.updateNightMode(true, newValue as String)
                FirebaseEvents.logNightModeChanged(newValue)
                // Returning true lets the preference store the new value.
                true
            }
    }
}
