/*
 * Opens the database, launches SettingsActivity and checks its SettingsFragment. The offline
 * schedules switch must be on, and the update preference must read as up to date with a non-empty
 * summary. Clicking the manage-accounts preference must start AccountManagerActivity. Preferences
 * are looked up by keys from string resources.
 */
package net.garvotia.settings

import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.settings.domain.SettingsFragment
import net.garvotia.settings.ui.AccountManagerActivity
import net.garvotia.settings.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The settings screen shows the shipped database, its mode and opens the account manager. */
@RunWith(HostRunner::class)
class SettingsActivityTest {

    @After
    fun tearDown() = AbstractDatabaseGateway.close()

    @Test
    fun showsTheShippedDatabaseAndOpensTheAccounts() {
        AbstractDatabaseGateway.open(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Thirty rounds of idle plus 20 ms sleep let the fragment load the database state before
        // its preferences are read.
        repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val fragment = activity.supportFragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment

        val offline = fragment.findPreference<TwoStatePreference>(activity.getString(R.string.settings_schedules_offline))!!
        // With the database as opened here, without the lite-mode switch that LiteDatabaseTest
        // makes, the offline option is on.
        assertTrue(offline.isChecked)
        val version = fragment.findPreference<Preference>(activity.getString(R.string.settings_schedules_update))!!
        assertEquals(activity.getString(R.string.ui_settings_schedules_database_up_to_date), version.title)
        // The summary is only required to be non-empty, not to hold a particular text.
        assertTrue(version.summary.toString().isNotEmpty())

        fragment.findPreference<Preference>(activity.getString(R.string.settings_manage_accounts))!!.performClick()
        // nextStartedActivity is the intent the click started; its component must name the account
        // manager.
        assertEquals(AccountManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
