/*
 * Binds the analytics privacy preference so that toggling it switches Firebase Analytics
 * collection on or off at once. The listener returns true, so the preference also saves the new
 * value.
 */
package net.garvotia.settings.domain

import androidx.preference.Preference
import com.google.firebase.analytics.FirebaseAnalytics
import net.garvotia.R

class PrivacyController(settingsFragment: SettingsFragment) {

    init {
        val context = settingsFragment.requireContext()
        val binding = settingsFragment
            .findPreference<Preference>(context.getString(R.string.settings_privacy_analytics))!!

        binding.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(newValue == true)
            true
        }
    }
}
