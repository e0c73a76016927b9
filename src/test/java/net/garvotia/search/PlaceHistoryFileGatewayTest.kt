package net.garvotia.search

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.search.data.file.PlaceHistoryFileGateway
import net.garvotia.search.data.model.Place
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The place finder's history: the five newest picks, each once (a pick without a position is kept
 * in the file but not shown, and still counts among the five); stops can be cleared out.
 */
@RunWith(HostRunner::class)
class PlaceHistoryFileGatewayTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The app's first database set-up (started by MainApplication's workers) clears the stops out of the history: let it end. */
    @Before
    fun databaseReady() {
        MetaDatabaseGateway().getDatabaseVersion()
    }

    private fun place(id: Long, name: String, type: Place.Type = Place.Type.ADDRESS) =
        Place(id, name, "$id rue du Marché", 46.5 + id / 1000.0, 2.47, null, type)

    @Test
    fun keepsFiveNewestPicksOnceAndClearsStops() {
        val history = PlaceHistoryFileGateway(context)
        val picks = (1L..6L).map { place(it, "Place $it") }
        picks.forEach(history::add)
        // Adding Place 3 again moves it to the front instead of keeping it twice.
        history.add(picks[2])
        history.add(place(7, "Gare Centrale", Place.Type.STOP))
        // The five newest are now Nowhere, Gare Centrale, Place 3, Place 6 and Place 5. Nowhere
        // has no position and is hidden, so four show, and Places 4, 2 and 1 drop out.
        history.add(Place(8, "Nowhere", null, 0.0, 0.0, null, null))

        assertEquals(listOf("Gare Centrale", "Place 3", "Place 6", "Place 5"), history.get().map { it.name })

        // Only the STOP pick, Gare Centrale, goes. The order of the rest is kept.
        history.clearStops()
        assertEquals(listOf("Place 3", "Place 6", "Place 5"), history.get().map { it.name })
    }
}
