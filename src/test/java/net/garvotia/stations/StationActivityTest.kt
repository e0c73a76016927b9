/*
 * Drives StationActivity under Robolectric for the stop-type equipment with id 1 read from the
 * opened database, each activity built from the intent that StationActivity.create gives. The rows
 * are read through the list's StopRecyclerAdapter, not through the views on screen. The real-time
 * test runs against a BackendServer that use closes when the test ends. It waits on the adapter's
 * private realtimeSchedules map through reflection, then compares each row's bound time with the
 * next departure that SchedulesCloudGateway gives for the same stop. AbstractDatabaseGateway.open
 * must come before the equipment lookup.
 */
package net.garvotia.stations

import android.content.Context
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.backend.BackendServer
import net.garvotia.core.domain.FormatUtils
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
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
        // The !! makes the test fail at once with a NullPointerException if the database holds no
        // stop equipment with id 1.
        val station = EquipmentsDatabaseGateway().getEquipment(1L, Equipment.Type.TYPE_STOP)!!
        val activity = Robolectric.buildActivity(StationActivity::class.java, StationActivity.create(context, station)).setup().get()
        // Runs the work posted to the main looper, so the adapter is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        val adapter = activity.findViewById<RecyclerView>(android.R.id.list).adapter as StopRecyclerAdapter
        val stops = (0 until adapter.itemCount).map { adapter.getItem(it) }
        assertTrue(stops.isNotEmpty())
        assertTrue(stops.all { it.name == "Gare Centrale" })
        // The order checked is by routeLetter, as plain string order: the list must equal its own
        // sorted copy, and equal letters side by side still pass.
        assertEquals(stops.map { it.routeLetter }.sorted(), stops.map { it.routeLetter })
    }

    @Test
    fun eachLineShowsItsNextRealtimeDeparture() = BackendServer.start().use {
        AbstractDatabaseGateway.open(context)
        val station = EquipmentsDatabaseGateway().getEquipment(1L, Equipment.Type.TYPE_STOP)!!
        val activity = Robolectric.buildActivity(StationActivity::class.java, StationActivity.create(context, station)).setup().get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        val adapter = list.adapter as StopRecyclerAdapter
        // Each row's time beside the next departure of its stop point, as the stop screen asks for it.
        fun rows(): Pair<Map<String, String>, Map<String, String>> {
            val stops = (0 until adapter.itemCount).map { adapter.getItem(it) }
            // mapNotNull drops stops whose real-time answer has no entry with their own
            // scheduleKey, and shown keeps only the stops left in next, so both maps have the same
            // keys when every time matches.
            val next = stops.mapNotNull { stop ->
                runBlocking { SchedulesCloudGateway().getRealTime(context, stop) }.firstOrNull { it.key == stop.scheduleKey }
            }.associate { it.key to FormatUtils.formatDeparture(context, it.delay) }
            val shown = stops.withIndex().filter { it.value.scheduleKey in next }.associate { (i, stop) ->
                stop.scheduleKey to adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemTime.text.toString()
            }
            return next to shown
        }

        // The rows' static times already give the next departure: wait for the station's real-time answer.
        val realtime = StopRecyclerAdapter::class.java.getDeclaredField("realtimeSchedules").apply { isAccessible = true }
        waitFor { (realtime.get(adapter) as Map<*, *>).isNotEmpty() }
        assertTrue(adapter.itemCount > 0)
        // first is the expected map and second the shown one, both keyed by scheduleKey, so a
        // mismatch names the stop point that differs.
        rows().let { assertEquals(it.first, it.second) }
    }

    @Test
    fun missingEquipmentClosesTheScreen() {
        // The intent has no extras, so the activity has no equipment to show.
        val activity = Robolectric.buildActivity(StationActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
