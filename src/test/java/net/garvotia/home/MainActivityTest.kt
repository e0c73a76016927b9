/*
 * Drives MainActivity through Robolectric: the first launch, the Routes and Itineraries tabs, and
 * the About dialog. The first test also checks what the application set up before any activity
 * ran, namely the notification channels and one unique periodic work entry. Later tests first mark
 * onboarding and the change log as shown through StateHelper, so MainActivity does not open the
 * onboarding screen in front of the tab under test.
 */
package net.garvotia.home

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.domain.StateHelper
import net.garvotia.home.ui.AboutDialogFragment
import net.garvotia.home.ui.MainActivity
import net.garvotia.itineraries.ui.ItinerariesFragment
import net.garvotia.onboarding.ui.OnboardingActivity
import net.garvotia.routes.ui.RouteActivity
import net.garvotia.routes.ui.RoutesFragment
import net.garvotia.settings.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/** The program's start: MainApplication, then MainActivity with its tabs. */
@RunWith(HostRunner::class)
class MainActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartOpensBookmarksAndTheOnboarding() {
        // The application has already been created when the test runs, so the channels and the
        // periodic work must exist before MainActivity is built.
        val channels = context.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("4_misc", "1_traffic", "3_reminders", "7_tracker")))
        val alertWork = WorkManager.getInstance(context).getWorkInfosForUniqueWork("AlertUpdaterPeriodicWorker").get()
        // Exactly one work entry must be registered under that unique name.
        assertEquals(1, alertWork.size)

        // setup() takes the activity through create, start, resume and becoming visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.id.navigation_bookmarks, activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("BookmarksFragment")!!.isVisible)
        // With nothing recorded in StateHelper, the activity starts OnboardingActivity, and
        // afterwards the onboarding counts as shown.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(StateHelper(context).isOnboardingShown())
    }

    @Test
    fun routesTabListsTheLinesAndATapOpensOne() {
        StateHelper(context).apply { setOnboardingShown(); setChangeLogShown() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId runs the same item-selected listener as a tap on the tab.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_routes
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentByTag("RoutesFragment") as RoutesFragment
        assertFalse(activity.supportFragmentManager.findFragmentByTag("BookmarksFragment")!!.isVisible)
        val list = fragment.requireView().findViewById<StickyListHeadersListView>(android.R.id.list)
        // The list fills after the tab switch, so the test waits until the adapter has rows before
        // counting them.
        waitFor(5_000) { (list.adapter?.count ?: 0) > 0 }
        assertEquals(4, list.adapter.count)

        // The click goes to the wrapped ListView, whose item-click listener reacts to it. The row
        // view passed along is built by the adapter for position 0.
        list.wrappedList.performItemClick(list.adapter.getView(0, null, list.wrappedList), 0, 0)
        // The route screen starts after further work, so the test peeks without consuming until it
        // appears; nextStartedActivity below then takes it.
        waitFor(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(RouteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun sectionNameOpensTheItinerariesTab() {
        StateHelper(context).apply { setOnboardingShown(); setChangeLogShown() }
        // The section extra names the tab to select at launch, in place of the bookmarks tab that
        // a plain launch selects.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("net.garvotia.EXTRA_SECTION_NAME", "net.garvotia.SECTION_NAME_ITINERARIES")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertEquals(R.id.navigation_itineraries, activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ItinerariesFragment") is ItinerariesFragment)
    }

    @Test
    fun aboutMenuShowsTheAccountAndOpensTheSettings() {
        StateHelper(context).apply { setOnboardingShown(); setChangeLogShown() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onOptionsItemSelected must report the About item as handled. The dialog fragment is only
        // findable after the looper has run.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(R.id.menuAbout)))
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = (activity.supportFragmentManager.findFragmentByTag("AboutDialogFragment") as AboutDialogFragment).dialog!!
        val account = dialog.findViewById<View>(R.id.navigation_accounts)
        // The account row's title is filled in later, so the test waits until it shows the
        // sync-off title.
        waitFor(5_000) { account.findViewById<TextView>(R.id.menu_title).text == context.getString(R.string.ui_settings_sync_off_title) }
        assertEquals(context.getString(R.string.ui_settings_sync_off_title), account.findViewById<TextView>(R.id.menu_title).text)

        // The settings entry starts SettingsActivity without a further looper idle.
        dialog.findViewById<View>(R.id.navigation_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
