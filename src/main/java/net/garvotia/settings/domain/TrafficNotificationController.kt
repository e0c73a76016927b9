/*
 * Ties the traffic alerts switch to notification permission. Enabling the switch without
 * permission vetoes the change and requests permission, and the result callback then either checks
 * the switch or shows a dialog. Unlike the daily switch, nothing is scheduled or cancelled here:
 * the listener only logs the change and decides whether to accept it.
 */
package net.garvotia.settings.domain

import android.content.Context

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.TwoStatePreference

import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.settings.data.PrefUtils

/**
 * Traffic alerts controller.
 *
 * [settingsFragment] : parent fragment
 */
class TrafficNotificationController(settingsFragment: SettingsFragment) {

    private val context: Context = settingsFragment.requireContext()

    private val resultLauncher: ActivityResultLauncher<String> = settingsFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        this::onPermissionResult
    )

    private val preference: TwoStatePreference = settingsFragment.findPreference(context.getString(R.string.settings_trafficNotifications))!!

    init {
        preference.setOnPreferenceChangeListener { _, newValue ->
            val enabled = newValue == true
            FirebaseEvents.logAlertNotificationEnabled(enabled)
            if(enabled) {
                if (!PermissionUtils.checkNotificationPermission(context)) {
                    PermissionUtils.requestNotificationPermissions(resultLauncher, this::onPermissionResult)
                    // The switch stays off, and onPermissionResult turns it on once permission is
                    // granted.
                    return@setOnPreferenceChangeListener false
                }
            }
            return@setOnPreferenceChangeListener true
        }
        bindTrafficNotifications()
    }

    /**
     * Callback: notification permission request.
     *
     * [granted] : permission granted or not
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // Setting isChecked directly persists the value without calling the change listener,
            // so the toggle is not logged a second time.
            preference.isChecked = true
        } else {
            PermissionUtils.displayNotificationRequestDialog(context)
        }
    }

    /**
     * Bind the current setting to the ui.
     */
    private fun bindTrafficNotifications() {
        val enabled = PrefUtils.areTrafficNotificationsEnabled(context)
        val hasNotification = PermissionUtils.checkNotificationPermission(context)
        // The switch is shown off if either the stored setting or the permission is missing.
        preference.isChecked = enabled && hasNotification
    }
}
