/*
 * Keeps the daily traffic switch in step with notification permission and the DailyAlertsWorker
 * schedule. Turning the switch on without permission vetoes the change and asks for permission.
 * onPermissionResult then checks the switch and schedules the worker, or shows a dialog if
 * permission is refused. Turning the switch off cancels the worker. At construction the switch is
 * shown on only when both the stored setting and the permission hold.
 */
package net.garvotia.settings.domain

import android.content.Context

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.TwoStatePreference

import net.garvotia.R
import net.garvotia.alerts.system.DailyAlertsWorker
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.settings.data.PrefUtils

/**
 * Daily traffic controller.
 *
 * [settingsFragment] : parent fragment
 */
class TrafficDailyController(settingsFragment: SettingsFragment) {

    private val context: Context = settingsFragment.requireContext()

    /**
     * Registration happens at construction, so the controller must be built while the fragment is
     * still being created.
     */
    private val resultLauncher: ActivityResultLauncher<String> = settingsFragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onPermissionResult(it) }

    private val preference: TwoStatePreference = settingsFragment.findPreference(context.getString(R.string.settings_dailyTraffic_enabled))!!

    init {
        preference.setOnPreferenceChangeListener { _, newValue ->
            val enabled = newValue == true
            FirebaseEvents.logDailyAlertNotificationEnabled(enabled)
            if (enabled) {
                if (!PermissionUtils.checkNotificationPermission(context)) {
                    PermissionUtils.requestNotificationPermissions(resultLauncher, this::onPermissionResult)
                    // Returning false leaves the switch off until the permission result arrives.
                    return@setOnPreferenceChangeListener false
                } else {
                    DailyAlertsWorker.schedule(context)
                }
            } else {
                DailyAlertsWorker.cancel(context)
            }
            return@setOnPreferenceChangeListener true
        }
        bindDailyTraffic()
    }

    /**
     * Callback: notification permission request.
     *
     * [granted] : permission granted or not
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // Setting isChecked directly bypasses the change listener, so the worker is
            // scheduled here.
            preference.isChecked = true
            DailyAlertsWorker.schedule(context)
        } else {
            PermissionUtils.displayNotificationRequestDialog(context)
        }
    }

    /**
     * Bind the current setting to the ui.
     */
    private fun bindDailyTraffic() {
        val enabled = PrefUtils.isDailyTrafficEnabled(context)
        val hasNotification = PermissionUtils.checkNotificationPermission(context)
        // A stored true is still shown as off if permission has since been withdrawn.
        preference.isChecked = enabled  && hasNotification
    }
}
