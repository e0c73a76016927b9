/*
 * Hosts SettingsFragment in activity_blank and adds it only when no fragment tagged
 * SettingsFragment exists, so recreation keeps the restored instance. No up arrow is enabled on
 * this screen.
 */
package net.garvotia.settings.ui

import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity
import net.garvotia.settings.domain.SettingsFragment

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_blank)

        var settingsFragment =
            supportFragmentManager.findFragmentByTag("SettingsFragment")
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, settingsFragment, "SettingsFragment")
                .commit()
        }
    }

    companion object
}
