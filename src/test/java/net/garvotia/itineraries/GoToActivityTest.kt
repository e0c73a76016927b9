/*
 * Checks the go-to flow. GoToActivity takes a place name with coordinates, or a geo URI, and puts
 * it in the trip form's destination; once the form receives a current location, it asks for a
 * plan. Each test opens the core database. The planning tests start a local backend and close it
 * in finally, while the error test runs without one and expects the no-network error. waitFor
 * polls the main looper so the form's network result can arrive on the main thread.
 */
package net.garvotia.itineraries

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.backend.BackendServer
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.itineraries.ui.ItinerariesFragment
import net.garvotia.itineraries.ui.PlanningView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** "Go to" a place: the trip form takes it as destination and plans the trip on the planner. */
@RunWith(HostRunner::class)
class GoToActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    private fun goToUniversityFromParcDesLilas(): GoToActivity {
        // Takes the name first, then the destination's latitude and longitude.
        val intent = GoToActivity.create(context, "Université", 46.52, 2.4985)
        val activity = Robolectric.buildActivity(GoToActivity::class.java, intent).setup().get()
        assertEquals("Université", activity.findViewById<TextView>(R.id.itineraryFormEnd).text.toString())
        // The user is at Parc des Lilas: the fix the activity hands on from the location provider.
        val form = activity.supportFragmentManager.findFragmentById(R.id.itineraryFragment) as ItinerariesFragment
        // Giving the location straight to the fragment's listener replaces the location provider,
        // so the plan request starts from known coordinates.
        form.onLocationChanged(Location("fused").apply { latitude = 46.504; longitude = 2.4665 })
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 100 rounds of idling plus 100 ms of sleep, about 10 s in all. It returns without
        // failing, so each test asserts again after waiting.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun plansTheTripToTheGivenPlace() {
        val server = BackendServer.start()
        try {
            val activity = goToUniversityFromParcDesLilas()
            val planning = activity.findViewById<PlanningView>(R.id.planningView)
            // A child count above zero means at least one trip row has been added.
            waitFor { planning.childCount > 0 }

            assertTrue(planning.childCount > 0)
            val firstTrip = planning.getChildAt(0)
            // A non-empty time on the first row shows the row was filled from the plan.
            assertTrue(firstTrip.findViewById<TextView>(R.id.itineraryTime).text.isNotEmpty())
        } finally {
            server.close()
        }
    }

    @Test
    fun withoutTheServerTheFormShowsAnError() {
        val activity = goToUniversityFromParcDesLilas()
        val error = activity.findViewById<View>(R.id.errorView)
        val title = activity.findViewById<TextView>(R.id.errorView_title)
        // Only the first line of the no-network message serves as the title, so everything after
        // the first newline is dropped before comparing.
        val noNetwork = context.getString(R.string.ui_error_noNetwork).substringBefore('\n')
        waitFor { error.visibility == View.VISIBLE && title.text.toString() == noNetwork }

        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(noNetwork, title.text.toString())
        // No trips are listed when the request fails.
        assertEquals(0, activity.findViewById<PlanningView>(R.id.planningView).childCount)
    }

    @Test
    fun aGeoLinkWithAZoomPlansTheTripToItsPosition() {
        val server = BackendServer.start()
        try {
            // The URI carries the destination's latitude and longitude plus a z zoom, so the
            // activity has to read the coordinates from the URI itself.
            val intent = GoToActivity.create(context, Uri.parse("geo:46.52,2.4985?z=15"))
            val activity = Robolectric.buildActivity(GoToActivity::class.java, intent).setup().get()
            val form = activity.supportFragmentManager.findFragmentById(R.id.itineraryFragment) as ItinerariesFragment
            // Uses the same starting location as the helper, so only the way the destination is
            // given differs.
            form.onLocationChanged(Location("fused").apply { latitude = 46.504; longitude = 2.4665 })
            val planning = activity.findViewById<PlanningView>(R.id.planningView)
            waitFor { planning.childCount > 0 }
            assertTrue(planning.childCount > 0)
        } finally {
            server.close()
        }
    }
}
