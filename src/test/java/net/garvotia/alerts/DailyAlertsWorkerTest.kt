/*
 * Runs DailyAlertsWorker directly on a test WorkManager, with the database open and the
 * preferences set so that only line "1" is followed. Forecast alerts spanning yesterday to
 * tomorrow are inserted before each run. The first test expects an announcement, under id 6, of
 * the one followed forecast ending tomorrow; it opens DailyAlertsActivity, and a second
 * notification sits under id 4. The second test inserts only an unfollowed forecast. It expects no
 * notification, but still one entry of the unique work named "DailyAlertsWorker".
 */
package net.garvotia.alerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Date
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.system.DailyAlertsWorker
import net.garvotia.alerts.ui.daily.DailyAlertsActivity
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class DailyAlertsWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // The test WorkManager must exist before the worker runs, so the worker can enqueue its
        // next run and the test can query it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AbstractDatabaseGateway.open(context)
        // Automatic subscription is off and the followed set is exactly {"1"}, so alerts on line
        // "2" are not followed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.settings_trafficNotifications_autoSubscription), false)
            .putStringSet(context.getString(R.string.settings_trafficNotificationRoutes), setOf("1"))
            .apply()
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * Each forecast starts one day before now and ends one day after, so it is under way and ends
     * tomorrow.
     */
    private fun forecast(id: String, routeCode: String) = Alert(
        type = Alert.Type.FORECAST,
        id = id,
        title = "Works $id",
        dateStart = CalendarUtils.addDay(Date(), -1),
        dateEnd = CalendarUtils.addDay(Date(), 1),
        entities = listOf(AlertEntity(routeCode = routeCode, routeLabel = routeCode)),
    )

    /**
     * The worker is built with TestListenableWorkerBuilder and doWork is called inside
     * runBlocking, so the run completes before the assertions.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<DailyAlertsWorker>(context).build().doWork() }

    /** A forecast of a followed line that ends tomorrow is announced, opening the daily list. */
    @Test
    fun forecastEndingTomorrowOnAFollowedLineIsNotified() {
        // Of the two forecasts only f1 is on the followed line, hence "1 disturbance" in the title
        // below.
        AlertsDatabaseGateway().insert(forecast("f1", "1"))
        AlertsDatabaseGateway().insert(forecast("f2", "2"))

        assertEquals(ListenableWorker.Result.success(), runWorker())

        val ending = notifications.getNotification(6)
        assertEquals("1 disturbance ends tomorrow", ending.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(ending.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Works f1"))
        assertEquals(DailyAlertsActivity::class.java.name, shadowOf(ending.contentIntent).savedIntent.component!!.className)
        // A second notification under id 4 carries the traffic information title.
        assertEquals(context.getString(R.string.ui_nav_traffic_information),
            notifications.getNotification(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    /** Nothing followed is disturbed: no notification, and the next run is still scheduled. */
    @Test
    fun nothingToAnnounceStillSchedulesTheNextRun() {
        // Only a forecast on the unfollowed line "2", so nothing qualifies for a notification.
        AlertsDatabaseGateway().insert(forecast("f3", "2"))

        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertTrue(notifications.allNotifications.isEmpty())
        // One entry for the unique work name shows the worker enqueued its next run even with
        // nothing to announce.
        val pending = androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("DailyAlertsWorker").get()
        assertEquals(1, pending.size)
    }
}
