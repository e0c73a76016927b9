/*
 * Sends ACTION_MY_PACKAGE_REPLACED straight to AppUpdatedReceiver and checks whether unique work
 * named DatabaseWorker gets enqueued in the test WorkManager. Each test sets the schedules
 * database mode and the offline preference before the receiver runs. setUp initialises the test
 * WorkManager and opens the database, and tearDown closes it.
 */
package net.garvotia.updater

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.updater.system.AppUpdatedReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** After an update of the app, a lite database is replaced by the full one if the settings ask for it. */
@RunWith(HostRunner::class)
class AppUpdatedReceiverTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AbstractDatabaseGateway.open(context)
    }

    @After
    fun tearDown() = AbstractDatabaseGateway.close()

    /**
     * Polls up to 50 times, about 20 ms apart, so for roughly one second, idling the main looper
     * before each look. It returns the first non-empty list, or the last, empty one.
     */
    private fun receiveAndGetDatabaseWork(): List<WorkInfo> {
        AppUpdatedReceiver().onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        var works = emptyList<WorkInfo>()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("DatabaseWorker").get()
            if (works.isNotEmpty()) return works
            Thread.sleep(20)
        }
        return works
    }

    /**
     * commit writes synchronously, so the receiver reads the new value at once.
     */
    private fun setOfflineSetting(full: Boolean) = PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.settings_schedules_offline), full).commit()

    @Test
    fun liteDatabaseWithOfflineSettingStartsTheFullDownload() {
        SchedulesDatabaseGateway().switchToLiteMode()
        setOfflineSetting(true)

        val works = receiveAndGetDatabaseWork()
        assertEquals(1, works.size)
    }

    @Test
    fun noDownloadWhenTheDatabaseIsFullOrTheSettingIsOff() {
        // No switchToLiteMode here: the test relies on the freshly opened database not being in
        // lite mode.
        setOfflineSetting(true)
        assertTrue(receiveAndGetDatabaseWork().isEmpty())

        SchedulesDatabaseGateway().switchToLiteMode()
        setOfflineSetting(false)
        // Work from the first call would still be listed under the same unique name, so this empty
        // result covers both calls.
        assertTrue(receiveAndGetDatabaseWork().isEmpty())
    }
}
