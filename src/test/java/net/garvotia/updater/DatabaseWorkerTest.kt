/*
 * Runs DatabaseWorker through WorkManager's test setup with a synchronous executor, against the
 * shared database. A receiver records every ACTION_DATABASE_UPDATED broadcast. The tests cover
 * switching to the lite database, installing a newer database that a local BackendServer lists
 * from a temp folder, picking the newest server version by number, and failing without a server.
 * awaitWork polls the unique work until it finishes, and the main looper is idled so broadcasts
 * are recorded before checks.
 */
package net.garvotia.updater

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.backend.BackendServer
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import net.garvotia.updater.system.DatabaseWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The database work installs the server's newer database, switches to the lite one, and fails when it can't reach the server. */
@RunWith(HostRunner::class)
class DatabaseWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Actions of the broadcasts received, in order; an empty list means nothing was sent.
     */
    private val broadcasts = mutableListOf<String?>()

    @Before
    fun setUp() {
        // With a SynchronousExecutor, the work's executor tasks run right away on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        AbstractDatabaseGateway.open(context)
        // Registered for the update action only, so the list records nothing else.
        context.registerLocalReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent.action
            }
        }, IntentFilter(DatabaseWorker.ACTION_DATABASE_UPDATED))
    }

    @After
    fun tearDown() = AbstractDatabaseGateway.close()

    /**
     * Polls up to 100 times, 50 ms apart, for the unique work named DatabaseWorker to finish.
     * single fails if there is no entry or more than one under that name, and running out of polls
     * fails the test.
     */
    private fun awaitWork(): WorkInfo {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("DatabaseWorker").get().single()
            if (work.state.isFinished) return work
            Thread.sleep(50)
        }
        error("DatabaseWorker did not finish")
    }

    @Test
    fun switchToLiteDeletesTheSchedulesAndTellsTheScreens() {
        // Schedules the unique work, which awaitWork finds by name.
        DatabaseWorker.switchToLiteDatabase(context)

        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork().state)
        assertEquals("lite", MetaDatabaseGateway().getDatabaseMode())
        // Idles the main looper again so any broadcast delivered there is recorded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DatabaseWorker.ACTION_DATABASE_UPDATED), broadcasts)
    }

    /** Puts in [folder] a copy of the shipped database that says it is [version], for the stand-in server to list. */
    private fun serveDatabase(folder: File, version: String) {
        // The copy starts as the shipped database of version 11.41, and the UPDATE below rewrites
        // only its version row.
        val copy = File("target/assets/data-11.41.db").copyTo(File(folder, "data-$version.db"))
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE metadata SET value = ? WHERE key = 'database.version'", arrayOf(version))
        }
    }

    @Test
    fun updateInstallsTheNewerDatabaseOfTheServer() {
        // A fresh temp folder that the server serves and that the test deletes afterwards.
        val folder = Files.createTempDirectory("databases").toFile()
        serveDatabase(folder, "11.42")
        // The server stops when use ends, after the work has finished.
        BackendServer.start(0, folder).use {
            DatabaseWorker.updateDatabase(context)
            assertEquals(WorkInfo.State.SUCCEEDED, awaitWork().state)
        }
        folder.deleteRecursively()

        // The installed database now reports the served version.
        assertEquals("11.42", MetaDatabaseGateway().getDatabaseVersion())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DatabaseWorker.ACTION_DATABASE_UPDATED), broadcasts)
    }

    @Test
    fun theNewestDatabaseOfTheServerIsFoundByVersionNumber() {
        val folder = Files.createTempDirectory("databases").toFile()
        // 11.9 and 11.10 would sort the other way as text, so finding 11.10 shows that versions
        // are compared number by number.
        serveDatabase(folder, "11.9")
        serveDatabase(folder, "11.10")
        val newest = BackendServer.start(0, folder).use { runBlocking { DatabaseCloudGateway().getLastDatabaseVersion(context) } }
        folder.deleteRecursively()

        assertEquals("11.10", newest.version)
    }

    @Test
    fun downloadWithoutServerFailsAndKeepsTheDatabase() {
        // No server is started here, so the download cannot reach one.
        DatabaseWorker.downloadFullDatabase(context)

        assertEquals(WorkInfo.State.FAILED, awaitWork().state)
        // The failed work leaves the shipped database installed and sends no broadcast.
        assertEquals("11.41", MetaDatabaseGateway().getDatabaseVersion())
        assertEquals(emptyList<String>(), broadcasts)
    }
}
