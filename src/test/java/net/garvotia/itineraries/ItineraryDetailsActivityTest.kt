/*
 * Opens ItineraryDetailsActivity with a one-leg tram itinerary built in the test. It checks that
 * the header shows the destination and that the list holds one row. Then it zooms on a copy of the
 * leg whose geometry string is empty.
 */
package net.garvotia.itineraries

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.ui.ItineraryDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An itinerary's details: its destination and one row per leg. */
@RunWith(HostRunner::class)
class ItineraryDetailsActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun showsTheDestinationAndTheLegs() {
        // Both places are transit vertices; their coordinates are plain degrees.
        val lilas = Itinerary.Place("Parc des Lilas", "LILA", 46.504, 2.4665, Itinerary.Place.VertexType.TRANSIT, 0L)
        val univ = Itinerary.Place("Université", "UNIV", 46.52, 2.4985, Itinerary.Place.VertexType.TRANSIT, 0L)
        // Times are milliseconds: the leg runs from 60_000 to 900_000, which is 840_000 ms, or 14
        // minutes.
        val tram = Itinerary.Leg(startTime = 60_000L, endTime = 900_000L, mode = "TRAM", routeLetter = "1", routeId = "1:1",
            from = lilas, to = univ, headsign = "Hôpital Nord")
        // The itinerary spans exactly its one leg and has no fare.
        val trip = Itinerary(startTime = 60_000L, endTime = 900_000L, legs = listOf(tram), fare = null)

        val activity = Robolectric.buildActivity(ItineraryDetailsActivity::class.java,
            ItineraryDetailsActivity.createIntent(context, trip)).setup().get()
        // Runs the work queued on the main looper so the header and the list are filled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        // The title equals the name of the leg's to place.
        assertEquals("Université", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals(1, activity.findViewById<RecyclerView>(android.R.id.list).adapter!!.itemCount)

        // A leg whose path holds no point is zoomed on without crashing.
        activity.onLegClick(tram.copy(legGeometry = Itinerary.LegGeometry("")))
    }
}
