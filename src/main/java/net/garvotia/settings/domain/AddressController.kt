/*
 * Makes a click on the manage-addresses preference open PlacesManagerActivity from the fragment's
 * context.
 */
package net.garvotia.settings.domain

import android.content.Intent
import androidx.preference.Preference
import net.garvotia.R
import net.garvotia.settings.ui.PlacesManagerActivity

class AddressController(settingsFragment: SettingsFragment) {

    init {
        val context = settingsFragment.requireContext()

        val prefKey = settingsFragment.getString(R.string.settings_manage_addresses)
        // Throws if the key is absent from the fragment's preference hierarchy, so this must run
        // after the preferences are inflated.
        val preference: Preference = settingsFragment.findPreference(prefKey)!!

        preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val intent = Intent(context, PlacesManagerActivity::class.java)
            context.startActivity(intent)
            true
        }
    }
}
