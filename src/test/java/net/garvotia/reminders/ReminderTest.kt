/*
 * Tests the departure reminder for the stop fetched by getStop("1", "1", "GACE1"), using its next
 * departure after five minutes from now. One test checks that the reminder dialog schedules an
 * alarm whose PendingIntent targets ReminderReceiver. Another feeds ReminderReceiver the Intent
 * from create and expects a single notification that names the stop and opens StopActivity. The
 * last sends an Intent without extras and one with an unknown stop code, and expects no
 * notification.
 */
package net.garvotia.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.reminders.system.ReminderReceiver
import net.garvotia.reminders.ui.ScheduleReminderDialogFragment
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.ui.StopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A departure reminder: the dialog sets an exact alarm, the alarm's broadcast shows the notification that opens the stop. */
@RunWith(HostRunner::class)
class ReminderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the notifications posted up to that point.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Opens the database before each test so the stop and schedule gateways can query it.
     */
    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    /**
     * Picks the stop and its first departure after now + 300 000 ms. The !! and first() make the
     * test fail at once if either is missing.
     */
    private fun stopAndNextDeparture() = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!.let { stop ->
        stop to SchedulesDatabaseGateway().getNextSchedules(Date(System.currentTimeMillis() + 300_000), stop.routeId, stop.directionCode, stop.stopId, 1).first()
    }

    @Test
    fun dialogSetsAnExactAlarmForTheReminderReceiver() {
        val (stop, schedule) = stopAndNextDeparture()
        // USE_EXACT_ALARM is granted at install by the system, POST_NOTIFICATIONS by the user.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, "android.permission.USE_EXACT_ALARM")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ScheduleReminderDialogFragment.create(stop, schedule).show(host.supportFragmentManager, "reminder")
        shadowOf(Looper.getMainLooper()).idle()
        // Fetched again by tag to reach the shown instance and its dialog.
        val dialog = host.supportFragmentManager.findFragmentByTag("reminder") as ScheduleReminderDialogFragment
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        // The alarm's PendingIntent must broadcast to ReminderReceiver, which the test checks
        // through the component of its saved Intent.
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
    }

    @Test
    fun alarmBroadcastShowsTheNotificationThatOpensTheStop() {
        val (stop, schedule) = stopAndNextDeparture()
        ReminderReceiver().onReceive(context, ReminderReceiver.create(context, stop, schedule))

        val notification = notifications.single()
        // The notification title must include the stop's name.
        assertTrue(notification.extras.getCharSequence("android.title")!!.contains("Gare Centrale"))
        // The last Intent saved in the content PendingIntent is the one a tap would start.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(StopActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun malformedOrUnknownStopShowsNothing() {
        val (stop, schedule) = stopAndNextDeparture()
        // An Intent carrying no extras at all.
        ReminderReceiver().onReceive(context, Intent(context, ReminderReceiver::class.java))
        // A valid reminder Intent whose stop code extra is replaced by one the database does not
        // hold.
        ReminderReceiver().onReceive(context, ReminderReceiver.create(context, stop, schedule).putExtra("ReminderReceiver.STOP_CODE", "NOPE"))

        // Neither call may post any notification.
        assertTrue(notifications.isEmpty())
    }
}
