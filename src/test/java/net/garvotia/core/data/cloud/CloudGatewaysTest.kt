/*
 * Runs the app's cloud gateways and repositories against a local BackendServer started before each
 * test, with the database open; both are closed after. The tests cover the realtime and stored
 * schedules of a stop, the refresh of bike stations into the equipments table, posting, liking,
 * commenting on and fetching an alert, a tram trip for the next morning, and the database list.
 * For the database list, the server is restarted over a folder of copies of the built database
 * whose version and mode metadata are rewritten.
 */
package net.garvotia.core.data.cloud

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.cloud.AlertsCloudGateway
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.backend.BackendServer
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.bikes.data.database.BikesDatabaseGateway
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.cloud.interceptor.NaoInterceptor
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.data.cloud.ItineraryCloudGateway
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.data.model.TransitMode
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Each gateway family through the app's own gateways and repositories, against the running stand-in server. */
@RunWith(HostRunner::class)
class CloudGatewaysTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackendServer

    @Before
    fun start() {
        AbstractDatabaseGateway.open(context)
        server = BackendServer.start()
    }

    @After
    fun stop() {
        server.close()
        AbstractDatabaseGateway.close()
    }

    @Test
    fun realtimeAndStoredSchedulesOfAStop() = runBlocking<Unit> {
        // Equipment 1 of the stop type; the !! fails the test if the shipped database lacks it.
        val station = EquipmentsDatabaseGateway().getById(1, Equipment.Type.TYPE_STOP)!!
        val realtime = SchedulesCloudGateway().getRealTime(context, station)
        // Every realtime entry must have a stop code starting with "GACE" and a delay between 0
        // and 60 inclusive.
        assertTrue(realtime.all { it.stopCode.startsWith("GACE") && it.delay in 0..60 })
        // A route 1 entry is required only when the local hour is 6 to 21 inclusive; at other
        // hours the test does not ask for one.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 6..21) {
            assertTrue(realtime.any { it.routeCode == "1" })
        }
        // route 1 (tram, 2 directions) at stop GACE1: one time per trip of its direction
        val schedules = SchedulesCloudGateway().getSchedules(context, 1, 4)
        assertEquals(96, schedules.size)
        assertTrue(schedules.all { it.stopId == 4 && it.directionId == 1 })
    }

    @Test
    fun bikesAreRefreshedIntoTheEquipmentsTable() = runBlocking<Unit> {
        // Inserting an empty list leaves no bike with id 3, as the next line checks, so the name
        // found at 545 can only come from the refresh.
        BikesDatabaseGateway().insert(emptyList())
        assertEquals(null, EquipmentsDatabaseGateway().getById(3, Equipment.Type.TYPE_BIKE))

        val bikes = BikesRepository().getAll(context)
        // The refresh returns five stations and writes them into the equipments table, where id 3
        // is "Université".
        assertEquals(5, bikes.size)
        assertEquals("Université", EquipmentsDatabaseGateway().getById(3, Equipment.Type.TYPE_BIKE)!!.name)
        // The sum of bikes and stands must be at least 10 for every station.
        assertTrue(bikes.all { it.bikes + it.stands >= 10 })
    }

    @Test
    fun alertsArePostedFetchedAndStored() = runBlocking<Unit> {
        // The same token posts and likes, so the fetched alert must come back both liked by this
        // user and written by them.
        NaoInterceptor.setUserToken("reader-1")
        // post returns the alert with the id the server gave it; the !! at 557 depends on that id.
        val posted = AlertsRepository().post(Alert(type = Alert.Type.INSTANT, title = "Tram 1 stopped at Gare Centrale"))
        AlertsCloudGateway().like(posted)
        AlertsCloudGateway().comment(posted, "Still stopped")

        // fetchAll stores the server's alerts in the database, where getById reads them back.
        AlertsRepository().fetchAll()
        val stored = AlertsDatabaseGateway().getById(posted.id!!)!!
        assertEquals("Tram 1 stopped at Gare Centrale", stored.title)
        assertEquals(1, stored.likesCount)
        assertTrue(stored.likedByMe && stored.userIsMe)
        assertEquals("Still stopped", AlertsCloudGateway().getComments(posted).single().comment)
    }

    @Test
    fun tripPlanBetweenTwoStops() = runBlocking<Unit> {
        // Tomorrow at 10:00 local time, so the plan does not depend on the current hour; seconds
        // and milliseconds keep their current values, and 580 compares against that same instant.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }
        val request = ItineraryRequest(
            from = LatLngExt("Parc des Lilas", LatLng(46.504, 2.4665)),
            to = LatLngExt("Université", LatLng(46.52, 2.4985)),
            time = tomorrow.time,
            transitModes = TransitModes().apply { enable(TransitMode.TRAM); enable(TransitMode.BUS); enable(TransitMode.WALK) },
            isNow = false,
        )
        val itineraries = ItineraryCloudGateway().getItineraries(context, request)

        // single fails unless the first itinerary has exactly one transit leg; any walking legs
        // around it are skipped.
        val ride = itineraries.first().legs.single { it.isTransitMode }
        assertEquals("1", ride.routeCode)
        assertEquals("Parc des Lilas", ride.fromName)
        assertEquals("Université", ride.toName)
        assertTrue(ride.startTime >= tomorrow.timeInMillis)
        assertEquals("Université", itineraries.first().destination)
    }

    @Test
    fun databaseListPicksTheNewestOfTheSameMajorAndMode() = runBlocking<Unit> {
        server.close()
        val folder = Files.createTempDirectory("databases").toFile()
        // The path is resolved from the working directory; the built database must be there before
        // the test runs.
        val built = File("target/assets/data-11.41.db")
        // Each copy gets its version and mode both in its file name and in its metadata rows.
        // Among the full copies, 12.1 has another major and 11.41 is older, leaving 11.50; the
        // only lite copy is 11.60.
        for ((version, mode) in listOf("11.41" to "full", "11.50" to "full", "11.60" to "lite", "12.1" to "full")) {
            val copy = File(folder, "data-$version-$mode.db")
            built.copyTo(copy)
            // use closes the database after the two updates, before the file is copied or served.
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READWRITE).use {
                it.execSQL("UPDATE metadata SET value = ? WHERE key = 'database.version'", arrayOf(version))
                it.execSQL("UPDATE metadata SET value = ? WHERE key = 'database.mode'", arrayOf(mode))
            }
        }
        // The new server is given the folder to list the copies from.
        server = BackendServer.start(0, folder)

        val newest = DatabaseCloudGateway().getLastDatabaseVersion(context, noCache = true)
        assertEquals("11.50", newest.version)
        // The reported size must equal the byte length of the chosen file.
        assertEquals(File(folder, "data-11.50-full.db").length(), newest.size)
        assertEquals("11.60", DatabaseCloudGateway().getLastDatabaseVersion(context, mode = "lite").version)
        folder.deleteRecursively()
    }
}
