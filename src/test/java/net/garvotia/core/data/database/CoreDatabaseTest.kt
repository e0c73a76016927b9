/*
 * Checks how the shared core database is put in place on open and what its gateways read. Each
 * test opens the gateway in Before and closes it in After. The recovery tests follow one pattern:
 * read once so the shipped file exists, close, change the file on disk, then reopen and expect the
 * gateway to read a working database. The expected version string and file name follow the shipped
 * asset.
 */
package net.garvotia.core.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The shipped database is copied from the asset on first open, and the gateways read its network. */
@RunWith(HostRunner::class)
class CoreDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun firstOpenCopiesTheShippedDatabase() {
        assertEquals("11.41", MetaDatabaseGateway().getDatabaseVersion())
        assertEquals(CoreDatabase.MODE_FULL, MetaDatabaseGateway().getDatabaseMode())
        assertTrue(context.getDatabasePath("data-11.41.db").exists())
    }

    @Test
    fun downloadedDatabaseReplacesTheShippedOne() {
        // This first read puts the shipped file in place, so there is a file to copy or alter
        // after closing.
        MetaDatabaseGateway().getDatabaseVersion()
        AbstractDatabaseGateway.close()
        // A file under DB_NAME_DOWNLOAD plays the role of a fresh download. It is a copy of the
        // shipped file with one metadata value changed, so its origin can be recognised after
        // reopening.
        val download = context.getDatabasePath(CoreDatabase.DB_NAME_DOWNLOAD)
        context.getDatabasePath("data-11.41.db").copyTo(download)
        SQLiteDatabase.openDatabase(download.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE metadata SET value = 'Downloaded' WHERE key = 'city.name'")
        }

        AbstractDatabaseGateway.open(context)
        assertEquals("Downloaded", MetaDatabaseGateway().getMetas().first { it.key == "city.name" }.value)
        // Opening uses the download up: its content is now what the gateways read, and the
        // download file itself is gone.
        assertFalse(download.exists())
    }

    @Test
    fun corruptDatabaseIsReplacedByTheShippedOne() {
        MetaDatabaseGateway().getDatabaseVersion()
        AbstractDatabaseGateway.close()
        // Replaces the file with bytes that are not SQLite, so open has to detect the failure and
        // copy the asset again.
        context.getDatabasePath("data-11.41.db").writeText("not a database")

        AbstractDatabaseGateway.open(context)
        assertEquals("11.41", MetaDatabaseGateway().getDatabaseVersion())
    }

    @Test
    fun databaseWithoutItsMetadataIsReplacedByTheShippedOne() {
        MetaDatabaseGateway().getDatabaseVersion()
        AbstractDatabaseGateway.close()
        val file = context.getDatabasePath("data-11.41.db")
        file.delete()
        // Leaves a valid SQLite file with no metadata table; reading the version works only if
        // open notices the missing metadata and copies the asset again.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.execSQL("CREATE TABLE leftover (id INTEGER)") }

        AbstractDatabaseGateway.open(context)
        assertEquals("11.41", MetaDatabaseGateway().getDatabaseVersion())
    }

    @Test
    fun linesDirectionsAndStopsOfTheNetwork() {
        val routes = RoutesDatabaseGateway().routes
        // Letters come back in a non-lexical order: "12" follows "2", whereas a string sort would
        // put it right after "1".
        assertEquals(listOf("1", "2", "12", "23"), routes.map { it.letter })

        // getDirections returns nullable entries, and those are dropped here.
        val directions = DirectionsDatabaseGateway().getDirections(Date(), routes.first().id).filterNotNull()
        assertTrue(directions.isNotEmpty())
        val stops = StopsDatabaseGateway().getStops(directions.first().id)
        assertTrue(stops.size > 2)
        assertTrue(stops.all { it.routeCode == "1" })

        // A box 0.001 degree to each side of the first stop, about 110 m in latitude, must still
        // include that stop.
        val around = stops.first().position.let { LatLngBounds(LatLng(it.latitude - 0.001, it.longitude - 0.001), LatLng(it.latitude + 0.001, it.longitude + 0.001)) }
        assertTrue(StopsDatabaseGateway().getStops(around).any { it.stopId == stops.first().stopId })
    }
}
