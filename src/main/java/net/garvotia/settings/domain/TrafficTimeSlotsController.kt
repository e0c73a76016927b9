/*
 * Sets the display preference's summary from the stored traffic notification display mode, and
 * opens NotificationTimeSlotsActivity when the preference is tapped.
 */
package net.garvotia.settings.domain

import android.content.Context
import android.content.Intent

import androidx.preference.Preference

import net.garvotia.R
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.model.NotificationDisplayMode
import net.garvotia.settings.ui.NotificationTimeSlotsActivity

/**
 * Traffic time slot controller.
 *
 * [settingsFragment] : parent fragment
 */
class TrafficTimeSlotsController(settingsFragment: SettingsFragment) {

    private val context: Context = settingsFragment.requireContext()

    private val preference: Preference = settingsFragment.findPreference(context.getString(R.string.settings_trafficNotifications_display))!!

    init {
        preference.setOnPreferenceClickListener {
            // The activity is started without a result callback, so the summary set in init is not
            // refreshed when it returns.
            context.startActivity(Intent(context, NotificationTimeSlotsActivity::class.java))
            true
        }

        bindNotificationTimeslots()
    }

    /**
     * Bind the current setting to the ui.
     */
    private fun bindNotificationTimeslots() {
        val showMode = PrefUtils.getTrafficNotificationDisplayMode(context)
        // Any mode other than COMMUTE, including any further enum values, gets the always label.
        val timeslotsLabelId = if (showMode == NotificationDisplayMode.COMMUTE) {
            R.string.ui_settings_notifications_timeslots_commute
        } else {
            R.string.ui_settings_notifications_timeslots_always
        }

        preference.setSummary(timeslotsLabelId)
    }
}
