/*
 * Shows the number of followed traffic routes as the summary of the routes preference, and opens
 * TrafficSubscriptionsActivity when the preference is tapped. The summary is recomputed at
 * construction, whenever that activity returns, and whenever the routes key changes in the default
 * shared preferences while the fragment is started.
 */
package net.garvotia.settings.domain

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import androidx.preference.PreferenceManager

import net.garvotia.R
import net.garvotia.alerts.ui.notification.TrafficSubscriptionsActivity
import net.garvotia.settings.data.PrefUtils

/**
 * Traffic subscriptions controller.
 *
 * [settingsFragment] : parent fragment
 */
class TrafficSubscriptionController(settingsFragment: SettingsFragment) {

    private val context: Context = settingsFragment.requireContext()

    /**
     * The result code is ignored, so returning from the activity always rebinds the summary.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = settingsFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { bindNotificationSubscriptions() }

    /**
     * This listener is held in a field because SharedPreferences keeps registered listeners only
     * weakly.
     */
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == context.getString(R.string.settings_trafficNotificationRoutes)) {
            bindNotificationSubscriptions()
        }
    }

    private val preference: Preference = settingsFragment.findPreference(context.getString(R.string.settings_trafficNotificationRoutes))!!

    init {
        preference.setOnPreferenceClickListener {
            val intent = Intent(context, TrafficSubscriptionsActivity::class.java)
            resultLauncher.launch(intent)
            true
        }
        // Listening only between onStart and onStop avoids rebinding a summary that is off screen.
        // It also pairs each registration with its removal.
        settingsFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
            }

            override fun onStop(owner: LifecycleOwner) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
                super.onStop(owner)
            }
        })
        bindNotificationSubscriptions()
    }

    /**
     * Bind the current setting to the ui.
     */
    private fun bindNotificationSubscriptions() {
        val routes = PrefUtils.getTrafficNotificationsRoutes(context)
        // A null route set counts as zero subscriptions.
        val subscriptionsSum = routes?.size ?: 0
        // The count is passed twice: once to pick the quantity form and once as the format
        // argument. With 3 routes, the form for 3 is chosen and 3 is filled in.
        val summary = context.resources.getQuantityString(
            R.plurals.ui_settings_notifications_traffics_subscriptions_summary,
            subscriptionsSum,
            subscriptionsSum
        )
        preference.summary = summary
    }
}
