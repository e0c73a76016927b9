/*
 * Covers two local stores: ItineraryHistoryFileGateway, which keeps planner searches, and
 * LocalItineraryManager, which saves, loads and deletes an itinerary by its id.
 */
package net.garvotia.itineraries

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import net.garvotia.HostRunner
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.data.file.ItineraryHistoryFileGateway
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.ItineraryHistory
import net.garvotia.itineraries.domain.LocalItineraryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The trip history of the planner and the store of itineraries waiting for their reminder. */
@RunWith(HostRunner::class)
class ItineraryStoresTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun historyKeepsTheNewestSearchFirstOnceAndDropsUnnamedPlaces() {
        val history = ItineraryHistoryFileGateway(context)
        val lilas = LatLngExt("Parc des Lilas", LatLng(46.504, 2.4665))
        val gare = LatLngExt("Gare Centrale", LatLng(46.512, 2.48))
        val toGare = ItineraryHistory(lilas, gare)
        val back = ItineraryHistory(gare, lilas)

        history.add(toGare)
        history.add(back)
        // Adding toGare again must move it back to the front without keeping a second copy.
        history.add(toGare)
        // A search whose origin has no name must not be stored at all.
        history.add(ItineraryHistory(LatLngExt(latLng = LatLng(46.5, 2.47)), gare))

        // Newest first: toGare was the last named search added.
        assertEquals(listOf(toGare, back), history.get())
        // Removing toGare leaves only back.
        history.remove(toGare)
        assertEquals(listOf(back), history.get())
    }

    @Test
    fun reminderItineraryIsStoredUnderItsIdUntilDeleted() {
        // Only the arrival place is given, and the destination read below comes from it.
        val leg = Itinerary.Leg(startTime = 1_000L, endTime = 600_000L, mode = "TRAM", routeId = "1:1",
            to = Itinerary.Place("Université", "UNIV", 46.52, 2.4985, Itinerary.Place.VertexType.TRANSIT, 0L))
        val trip = Itinerary(startTime = 1_000L, endTime = 600_000L, legs = listOf(leg), fare = null)

        LocalItineraryManager.saveItinerary(context, trip)
        // Loaded back under trip.id, the destination is the arrival place's name.
        assertEquals("Université", LocalItineraryManager.loadItinerary(context, trip.id)?.destination)

        LocalItineraryManager.deleteItinerary(context, trip.id)
        // After deletion, the same id loads null.
        assertNull(LocalItineraryManager.loadItinerary(context, trip.id))
    }
}
