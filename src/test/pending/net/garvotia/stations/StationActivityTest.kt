package net.garvotia.stations

import android.content.Context
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.stations.ui.StationActivity
import net.garvotia.stations.ui.StopRecyclerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The station screen lists the lines of a stop area sorted by name, and closes without its equipment. */
@RunWith(HostRunner::class)
class StationActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun stopAreaListsItsLines() {
        AbstractDatabaseGateway.open(context)
        val station = EquipmentsDatabaseGateway().getEquipment(1L, Equipment.Type.TYPE_STOP)!!
        val activity = Robolectric.buildActivity(StationActivity::class.java, StationActivity.create(context, station)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val adapter = activity.findViewById<RecyclerView>(android.R.id.list).adapter as StopRecyclerAdapter
        val stops = (0 until adapter.itemCount).map { adapter.getItem(it) }
        assertTrue(stops.isNotEmpty())
        assertTrue(stops.all { it.name == "Gare Centrale" })
        assertEquals(stops.map { it.routeLetter }.sorted(), stops.map { it.routeLetter })
    }

    @Test
    fun missingEquipmentClosesTheScreen() {
        val activity = Robolectric.buildActivity(StationActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
