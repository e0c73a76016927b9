/*
 * Binds the realtime schedules switch. Each toggle logs an analytics event with the new state.
 * Turning the switch on also opens RealtimeSchedulesDialogFragment as a child of the settings
 * fragment. The listener returns true, so the preference keeps the new value whether it is on or
 * off.
 */
package net.garvotia.settings.domain

import androidx.preference.Preference
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.settings.ui.RealtimeSchedulesDialogFragment
import timber.log.Timber

class SchedulesRealtimeController(settingsFragment: SettingsFragment) {

    private val onRealtimeSchedulePreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
        if (newValue == true) {
            FirebaseEvents.logRealtimeSchedulesEnabled(true)
            showRealtimeScheduleDialog(settingsFragment)
        } else {
            FirebaseEvents.logRealtimeSchedulesEnabled(false)
        }

        true
    }

    init {
        val context = settingsFragment.requireContext()
        val binding = settingsFragment
            .findPreference<Preference>(context.getString(R.string.settings_schedules_realtime))!!
        binding.onPreferenceChangeListener = onRealtimeSchedulePreferenceChangeListener
    }

    private fun showRealtimeScheduleDialog(settingsFragment: SettingsFragment) {
        Timber.d("showRealtimeSchedule")
        // Using the child fragment manager ties the dialog to the settings fragment's lifecycle.
        RealtimeSchedulesDialogFragment().show(settingsFragment.childFragmentManager, "RealtimeSchedulesDialogFragment")
    }
}
