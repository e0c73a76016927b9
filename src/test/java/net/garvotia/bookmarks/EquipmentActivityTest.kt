/*
 * Opens EquipmentActivity with the intent built by EquipmentActivity.create for the first bike
 * station found by the keyword "GARE". It then checks the title and header, taps the bookmark menu
 * item and waits until BookmarksRepository reports the station as bookmarked. Binding to the trip
 * tracker service is declared unbindable first, so the screen's bind attempt gets no connection.
 */
package net.garvotia.bookmarks

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.triptracker.system.TripTrackerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The equipment screen opened with its extra shows the equipment and bookmarks it from its button. */
@RunWith(HostRunner::class)
class EquipmentActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()


    @Test
    fun showsTheBikeStationAndBookmarksIt() {
        AbstractDatabaseGateway.open(context)
        // ActionsCard binds to the trip tracker without starting it: no tracker runs, so no connection comes.
        shadowOf(context as Application).declareComponentUnbindable(ComponentName(context, TripTrackerService::class.java))
        // first throws NoSuchElementException if no result for "GARE" has the bike type.
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }

        val activity = Robolectric.buildActivity(EquipmentActivity::class.java, EquipmentActivity.create(context, bike)).setup().get()
        // Idling lets work posted during setup run before the title and header are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(bike.name, activity.title)
        assertEquals(bike.name, activity.findViewById<TextView>(R.id.header).text.toString())

        // clickMenuItem dispatches the item to the activity's options handling, as a tap would.
        shadowOf(activity).clickMenuItem(R.id.menuBookmark)
        // The bookmark may be stored after the click returns, so the state is polled for up to
        // 5,000 ms; the assertTrue after it reports a failure if the wait ended without the
        // bookmark.
        waitFor(5_000) { BookmarksRepository().isBookmarked(bike) }
        assertTrue(BookmarksRepository().isBookmarked(bike))
    }
}
