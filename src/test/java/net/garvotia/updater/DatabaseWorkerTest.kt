package net.garvotia.updater

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.updater.system.DatabaseWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The database work switches to the lite database, and a download that can't reach the server fails. */
@RunWith(HostRunner::class)
class DatabaseWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val broadcasts = mutableListOf<String?>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        AbstractDatabaseGateway.open(context)
        context.registerLocalReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent.action
            }
        }, IntentFilter(DatabaseWorker.ACTION_DATABASE_UPDATED))
    }

    @After
    fun tearDown() = AbstractDatabaseGateway.close()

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
        DatabaseWorker.switchToLiteDatabase(context)

        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork().state)
        assertEquals("lite", MetaDatabaseGateway().getDatabaseMode())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DatabaseWorker.ACTION_DATABASE_UPDATED), broadcasts)
    }

    @Test
    fun downloadWithoutServerFailsAndKeepsTheDatabase() {
        DatabaseWorker.downloadFullDatabase(context)

        assertEquals(WorkInfo.State.FAILED, awaitWork().state)
        assertEquals("11.41", MetaDatabaseGateway().getDatabaseVersion())
        assertEquals(emptyList<String>(), broadcasts)
    }
}
