/*
 * Checks the bookmark sync workers end to end. setUp replaces WorkManager with its test
 * implementation running on a synchronous executor, then waits for the app start's import of the
 * bookmarks file. Each test toggles a bike-station bookmark, which enqueues unique work, and
 * runUnique forces that work past its constraints and initial delay and waits until it finishes.
 * The file worker must write the station into a bookmarks.json under filesDir/users. Without a
 * signed-in user the cloud worker must succeed and leave every file unchanged; with a Firebase
 * test user and a matching primary account, it must write to that user's Firestore document.
 */
package net.garvotia.bookmarks

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import java.io.File
import net.garvotia.bookmarksChanged
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.model.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** A bookmark change schedules SyncWorker; WorkManager runs it as the system would once its delay is over. */
@RunWith(HostRunner::class)
class SyncWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in setUp only after the test WorkManager is initialised, so getInstance returns the
     * test instance.
     */
    private lateinit var workManager: WorkManager

    @Before
    fun setUp() {
        AbstractDatabaseGateway.open(context)
        // SynchronousExecutor runs each worker on the thread that releases it, here the test
        // driver calls in runUnique.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        workManager = WorkManager.getInstance(context)
        // The app's start (MainApplication.setupUser) reads the primary account's bookmarks file into
        // the database on the main looper; let it end first, as it does before a user can bookmark.
        val read = context.bookmarksChanged()
        waitFor(5_000) { read.get() }
    }

    @After
    fun close() {
        // Resets the Firebase test user to null values so that the next test starts with no
        // signed-in account.
        FirebaseAuth.setTestUser(null, null, null, null)
        AbstractDatabaseGateway.close()
    }

    /**
     * single fails if the toggle enqueued no work under this unique name, or more than one.
     * Marking the constraints and the initial delay as met releases the work at once instead of
     * after its delay. The polling stops at any finished state, SUCCEEDED, FAILED or CANCELLED,
     * and a fresh WorkInfo is then read, so the caller checks which state was reached.
     */
    private fun runUnique(name: String): WorkInfo {
        val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            setAllConstraintsMet(id)
            setInitialDelayMet(id)
        }
        waitFor(5_000) { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        return workManager.getWorkInfoById(id).get()!!
    }


    @Test
    fun bookmarkingABikeStationWritesTheBookmarksFileOfThePrimaryAccount() {
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        BookmarksRepository().toggleBookmark(context, bike)

        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("FileSyncWorker").state)

        // walk searches every depth under users and takes the first file named bookmarks.json; the
        // test expects the worker to have written it for the primary account.
        val written = File(context.filesDir, "users").walk().first { it.name == "bookmarks.json" }
        val record = Gson().fromJson(written.readText(), BookmarksRecord::class.java)
        // Only one equipment is bookmarked, so both the id list and the name list hold exactly one
        // entry.
        assertEquals(listOf(bike.id), record.equipments.map { it.equipmentId })
        assertEquals(listOf(bike.name), record.equipments.map { it.equipmentName })
    }

    @Test
    fun cloudSyncWithoutASignedInAccountSucceedsAndWritesNoFile() {
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        BookmarksRepository().toggleBookmark(context, bike)
        // The snapshot maps each file path to its text, so a new, removed or changed file makes
        // the maps differ.
        val files = { File(context.filesDir, "users").walk().filter { it.isFile }.associate { it.path to it.readText() } }
        val before = files()

        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("CloudSyncWorker").state)
        assertEquals(before, files())
    }

    @Test
    fun cloudSyncWritesTheBookmarksOfTheSignedInAccountToItsFirestoreDocument() {
        // The test user and the primary account share the id "sync-uid", the document id read back
        // at 331.
        FirebaseAuth.setTestUser("sync-uid", "sync-id-token", "sync@example.org", "Sync")
        AccountRepository(context).addPrimaryAccount(
            Account(id = "sync-uid", idToken = "sync-id-token", displayName = "Sync", email = "sync@example.org")
        )
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        BookmarksRepository().toggleBookmark(context, bike)

        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("CloudSyncWorker").state)

        // Source.SERVER reads the document from the server, not from a local cache; result is read
        // at once, with no wait on the task.
        val document = Firebase.firestore.collection("users").document("sync-uid").get(Source.SERVER).result
        // The "bookmarks" field is mapped straight onto BookmarksRecord, the same type the file
        // worker writes as JSON.
        val record = document.get("bookmarks", BookmarksRecord::class.java)!!
        assertEquals(listOf(bike.id), record.equipments.map { it.equipmentId })
    }
}
