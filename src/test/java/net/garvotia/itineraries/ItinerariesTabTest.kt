/*
 * Drives MainActivity's Itineraries section under Robolectric, with the database opened before
 * each test and closed after it. The first test starts BackendServer and gives the tab a location
 * fix. It then picks a destination in PlaceFinderActivity, hands that activity's result back to
 * MainActivity by hand, and expects trips both in PlanningView and in the list view. The second
 * test gives PlanningView an empty list and expects no rows.
 */
package net.garvotia.itineraries

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.backend.BackendServer
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.home.ui.MainActivity
import net.garvotia.itineraries.ui.ItinerariesFragment
import net.garvotia.itineraries.ui.PlanningView
import net.garvotia.search.ui.PlaceFinderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Itineraries tab: from the user's position to a place picked in the finder, the trips of the made-up network. */
@RunWith(HostRunner::class)
class ItinerariesTabTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * Polls up to 100 times, about 10 s in all. Each round first runs the main looper's queued
     * tasks so posted results reach the views, then checks [condition]. On timeout it returns
     * quietly, so the assertion after each call is what reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun plansTheTripFromTheUserToThePickedPlace() {
        val server = BackendServer.start()
        try {
            // The extra asks MainActivity to open on the Itineraries tab; the cast below throws if
            // no fragment carries that tag.
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("net.garvotia.EXTRA_SECTION_NAME", "net.garvotia.SECTION_NAME_ITINERARIES")
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Runs work posted during setup, such as fragment commits, before the fragment is
            // looked up by tag.
            shadowOf(Looper.getMainLooper()).idle()
            val tab = activity.supportFragmentManager.findFragmentByTag("ItinerariesFragment") as ItinerariesFragment
            // The user is at Parc des Lilas: the fix MainActivity hands on to the visible tab.
            tab.onLocationChanged(Location("fused").apply { latitude = 46.504; longitude = 2.4665 })

            // The destination field opens the place finder; its pick comes back to the form.
            activity.findViewById<View>(R.id.itineraryFormEnd).performClick()
            // The click may start several activities for result. The sequence pops the recorded
            // starts until the finder's, ends when none are left, and first() throws if none was
            // the finder.
            val finderIntent = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.component?.className == PlaceFinderActivity::class.java.name }.intent
            // visible() attaches the finder's window so the RecyclerView lays out rows that
            // getChildAt can reach.
            val finder = Robolectric.buildActivity(PlaceFinderActivity::class.java, finderIntent).setup().visible().get()
            finder.findViewById<EditText>(R.id.searchViewText).setText("Université")
            val places = finder.findViewById<RecyclerView>(android.R.id.list)
            // Only rows laid out at this moment are read; a row without itemTitle gives null and
            // never matches.
            fun titles() = (0 until places.childCount).map { places.getChildAt(it).findViewById<TextView>(R.id.itemTitle)?.text?.toString() }
            waitFor { "Université" in titles() }
            places.getChildAt(titles().indexOf("Université")).performClick()
            // Robolectric does not route the finder's result back by itself. The intent the finder
            // set as its result is handed to MainActivity under the same request intent.
            shadowOf(activity).receiveResult(finderIntent, Activity.RESULT_OK, shadowOf(finder).resultIntent)

            val planning = activity.findViewById<PlanningView>(R.id.planningView)
            // Trips come from BackendServer after the destination is set, so the planning is
            // polled until it holds a row.
            waitFor { planning.childCount > 0 }
            assertTrue(planning.childCount > 0)
            assertTrue(planning.getChildAt(0).findViewById<TextView>(R.id.itineraryTime).text.isNotEmpty())

            // The same trips as a list.
            activity.findViewById<View>(R.id.itineraryFormView_list).performClick()
            // The switch to the list view posts its changes; idling lets the list show and bind
            // rows before the checks.
            shadowOf(Looper.getMainLooper()).idle()
            val list = activity.findViewById<RecyclerView>(android.R.id.list)
            assertEquals(View.VISIBLE, list.visibility)
            assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.itineraryTime).text.isNotEmpty())
        } finally {
            // Closed in finally so that a failing assertion doesn't leave BackendServer running
            // into later tests.
            server.close()
        }
    }

    @Test
    fun anEmptyTripListLeavesThePlanningEmpty() {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("net.garvotia.EXTRA_SECTION_NAME", "net.garvotia.SECTION_NAME_ITINERARIES")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val planning = activity.findViewById<PlanningView>(R.id.planningView)

        // Called straight on the view with no BackendServer started: an empty list must leave no
        // child rows.
        planning.setItineraries(emptyList())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, planning.childCount)
    }
}
