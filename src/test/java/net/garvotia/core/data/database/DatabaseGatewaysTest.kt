/*
 * Opens the shipped database before each test and closes it after, then runs one gateway query
 * family per test: equipment search by keyword and by bounding box, the next departures of a stop,
 * storing and reading a stop bookmark, and ongoing alerts filtered by route. firstStopOfLine1
 * chains two gateways: the directions of route 1 for the current date, then the first stop of the
 * first non-null direction.
 */
package net.garvotia.core.data.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Calendar
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.equipments.data.database.EquipmentsAreaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** One query family each, over the made-up network of the shipped database. */
@RunWith(HostRunner::class)
class DatabaseGatewaysTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * getDirections may return null entries, so they are dropped before first(); first() throws if
     * route 1 has no direction or the direction has no stop.
     */
    private fun firstStopOfLine1() =
        StopsDatabaseGateway().getStops(DirectionsDatabaseGateway().getDirections(Date(), 1L).filterNotNull().first().id).first()

    @Test
    fun equipmentsByKeywordAndByArea() {
        // The keyword "GARE" must match exactly two equipment types, a stop and a bike station,
        // and every match must be named "Gare Centrale".
        val found = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE")
        assertEquals(setOf(Equipment.Type.TYPE_STOP, Equipment.Type.TYPE_BIKE), found.map { it.type }.toSet())
        assertTrue(found.all { it.name == "Gare Centrale" })

        // LatLngBounds takes the south-west corner first, then the north-east one; the second box,
        // far from the network, must return no bikes.
        val city = LatLngBounds(LatLng(46.49, 2.45), LatLng(46.54, 2.53))
        val bikes = EquipmentsAreaDatabaseGateway().getEquipments(Equipment.Type.TYPE_BIKE, city)
        assertTrue(bikes.isNotEmpty())
        assertTrue(bikes.all { it.type == Equipment.Type.TYPE_BIKE })
        val elsewhere = LatLngBounds(LatLng(10.0, 10.0), LatLng(10.1, 10.1))
        assertTrue(EquipmentsAreaDatabaseGateway().getEquipments(Equipment.Type.TYPE_BIKE, elsewhere).isEmpty())
    }

    @Test
    fun nextSchedulesOfAStopComeInOrder() {
        val stop = firstStopOfLine1()
        // 08:00 today; the seconds and milliseconds keep their current values.
        val morning = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }.time
        // The last argument caps the result; the checks below allow anything from 1 to 5 entries.
        val next = SchedulesDatabaseGateway().getNextSchedules(morning, stop.routeId, stop.directionCode, stop.stopId, 5)
        assertTrue(next.isNotEmpty() && next.size <= 5)
        assertTrue(next.all { !it.departure.before(morning) })
        // Comparing the list with its sorted copy requires ascending departures; equal times are
        // allowed.
        assertEquals(next.map { it.departure }.sorted(), next.map { it.departure })
    }

    @Test
    fun stopBookmarkIsStoredAndReadBack() {
        val stop = firstStopOfLine1()
        val gateway = StopBookmarksDatabaseGateway()
        // The first check needs the stop to start without a bookmark.
        assertFalse(gateway.isBookmarked(stop))
        gateway.addBookmark(stop)
        assertTrue(gateway.isBookmarked(stop))
        // A bookmark is matched on both stopId and routeCode, since one stop can serve several
        // routes.
        assertTrue(gateway.getBookmarks().any { it.stopId == stop.stopId && it.routeCode == stop.routeCode })
    }

    @Test
    fun ongoingAlertsOfARoute() {
        // Each alert started one hour ago (3,600,000 ms) and has no end date set, with one entity
        // on the given route and direction "1".
        fun alert(id: String, routeCode: String) = Alert(
            type = Alert.Type.INSTANT,
            id = id,
            title = "Alert $id",
            dateStart = Date(System.currentTimeMillis() - 3_600_000),
            entities = listOf(AlertEntity(routeCode = routeCode, directionCode = "1")),
        )
        val gateway = AlertsDatabaseGateway()
        gateway.insert(alert("a1", "1"))
        gateway.insert(alert("a2", "2"))

        // The exact list requires a1 alone: a2 is on route 2 and must be left out.
        assertEquals(listOf("a1"), gateway.getByRouteAndOngoing("1", "1").map { it.id })
        // The stored entities come back with the alert, keeping its route code.
        assertEquals(listOf("1"), gateway.getByRouteAndOngoing("1", "1").single().entities!!.map { it.routeCode })
    }
}
