/*
 * Makes the manage-groups preference open GroupsActivity when clicked, using the fragment's
 * context to start it.
 */
package net.garvotia.settings.domain

import android.content.Intent
import androidx.preference.Preference
import net.garvotia.R
import net.garvotia.settings.ui.GroupsActivity

class GroupController(
    settingsFragment: SettingsFragment,
) {

    init {
        val context = settingsFragment.requireContext()
        val key = settingsFragment.getString(R.string.settings_manage_groups)
        // The !! throws if no preference with this key is on the screen.
        val groupPreference = settingsFragment.findPreference<Preference>(key)!!
        groupPreference.setOnPreferenceClickListener {
            context.startActivity(Intent(context, GroupsActivity::class.java))
            // Returning true consumes the click.
            true
        }
    }
}
