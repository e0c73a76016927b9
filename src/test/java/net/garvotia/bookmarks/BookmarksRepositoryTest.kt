/*
 * Tests BookmarksRepository against the shared database, which is opened before each test and
 * closed after it. The tests toggle an equipment and assign it to a group, toggle a stop in and
 * out, store a record's places and read them back, and recover from an empty backup file. Each
 * test changes state through the repository and checks it through getBookmarks, isBookmarked or
 * getBookmarksRecord.
 */
package net.garvotia.bookmarks

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.garvotia.HostRunner
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.data.model.Account
import net.garvotia.stops.data.database.StopsDatabaseGateway
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The bookmark rules of the tab, the equipment screen and the sync, on the made-up network. */
@RunWith(HostRunner::class)
class BookmarksRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own repository.
     */
    private val repository = BookmarksRepository()

    /**
     * The gateways used below read the shared database, so it has to be open first.
     */
    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * The first bike among the equipments matching the keyword; first throws if there is none.
     */
    private fun bike() = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }

    @Test
    fun toggledEquipmentIsListedInItsGroupThenRemoved() {
        val bike = bike()
        // For an equipment, toggleBookmark returns true when it adds the bookmark.
        assertTrue(repository.toggleBookmark(context, bike))
        // The group has to be in the record before assignGroup refers to its id 7.
        repository.setBookmarksRecord(context, repository.getBookmarksRecord(context).apply {
            groups = mutableListOf(BookmarksRecord.GroupBookmarkRecord(id = 7, name = "Work", order = 0))
        })
        repository.assignGroup(context, bike, 7)

        val bookmarks = repository.getBookmarks()
        assertTrue(bookmarks.hasBikes())
        assertEquals(listOf("Work"), bookmarks.groups.map { it.name })
        assertEquals(7L, bookmarks.bookmarks.single { it.bookmarkableId == bike.id }.bookmarkableGroupId)

        // A second toggle removes the bookmark, so it reports false and no bikes remain.
        assertFalse(repository.toggleBookmark(context, bike))
        assertFalse(repository.isBookmarked(bike))
        assertFalse(repository.getBookmarks().hasBikes())
    }

    @Test
    fun aStopUnbookmarkedFromItsScreenLeavesItsGroup() {
        val stop = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        repository.setBookmarksRecord(context, repository.getBookmarksRecord(context).apply {
            groups = mutableListOf(BookmarksRecord.GroupBookmarkRecord(id = 7, name = "Work", order = 0))
        })
        // For a stop, toggleBookmark returns the new bookmark, which is then put in group 7.
        repository.assignGroup(context, repository.toggleBookmark(context, stop)!!, 7)

        // The next toggle removes it and returns null; toggling again adds a fresh bookmark whose
        // group is -1, not 7.
        assertNull(repository.toggleBookmark(context, stop))
        assertEquals(-1L, repository.toggleBookmark(context, stop)!!.bookmarkableGroupId)
    }

    @Test
    fun placesOfARecordAreStoredAndReadBack() {
        val home = BookmarksRecord.PlaceBookmarkRecord(
            equipmentId = 900, typeId = Equipment.Type.TYPE_PLACE.id, equipmentName = "Home",
            address = "1 rue des Lilas", latitude = 46.51, longitude = 2.49,
        )
        // A record holding only this place replaces the stored one.
        repository.setBookmarksRecord(context, BookmarksRecord(places = mutableListOf(home)))

        val place = repository.getBookmarksRecord(context).places.single()
        assertEquals(listOf(900L, Equipment.Type.TYPE_PLACE.id.toLong()), listOf(place.equipmentId, place.typeId.toLong()))
        assertEquals("Home", place.equipmentName)
        assertEquals("1 rue des Lilas", place.address)
    }

    @Test
    fun anEmptyBackupRecoversNothing() = runBlocking {
        // An empty file named like a numbered backup in the cache folder.
        val empty = File(context.cacheDir, "bookmarks.json.1").apply { writeText("") }
        repository.recoverBookmarks(context, Account.default, empty)
        // Checks that no bookmarks.json was written anywhere under the users folder.
        assertFalse(File(context.filesDir, "users").walk().any { it.name == "bookmarks.json" })
    }
}
