/*
 * Builds a one-leg tram trip that starts two hours from now, then runs the reminder flow twice.
 * First, the receiver is called directly with the Intent from ItineraryReminderReceiver.create and
 * must post a notification titled with the destination. Then ItineraryReminderDialogFragment, with
 * the notification and exact-alarm permissions granted, must schedule an alarm 10 minutes before
 * the start. Once LocalItineraryManager holds the trip, the alarm's saved Intent goes to the
 * receiver, which must post the notification again at high priority.
 */
package net.garvotia.itineraries

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.domain.LocalItineraryManager
import net.garvotia.itineraries.system.ItineraryReminderReceiver
import net.garvotia.itineraries.ui.ItineraryReminderDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The trip's notification, then the reminder set in the dialog (10 minutes before) fires and brings it up again. */
@RunWith(HostRunner::class)
class ItineraryReminderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun reminderSetInTheDialogFiresTheTripsNotification() {
        // Two hours ahead, so a 10-minute reminder still falls in the future.
        val start = System.currentTimeMillis() + 2 * 3_600_000L
        val univ = Itinerary.Place("Université", "UNIV", 46.52, 2.4985, Itinerary.Place.VertexType.TRANSIT, 0L)
        val gare = Itinerary.Place("Gare Centrale", "GACE", 46.512, 2.483, Itinerary.Place.VertexType.TRANSIT, 0L)
        val tram = Itinerary.Leg(startTime = start, endTime = start + 900_000L, mode = "TRAM", routeId = "1:1", from = gare, to = univ)
        val trip = Itinerary(startTime = start, endTime = start + 900_000L, legs = listOf(tram), fare = null)
        // Notifications are later fetched with trip.id as the notification id.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        ItineraryReminderReceiver().onReceive(context, ItineraryReminderReceiver.create(context, trip))
        // The title is the leg's arrival place, "Université", not the departure.
        assertEquals("Université", notifications.getNotification(trip.id).extras.getCharSequence("android.title").toString())

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_EXACT_ALARM)
        // Makes exact alarms appear allowed to the code before it schedules one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = ItineraryReminderDialogFragment.create(trip)
        dialog.show(activity.supportFragmentManager, "reminder")
        shadowOf(Looper.getMainLooper()).idle()
        // The grid position of the value 10 in reminder_values. indexOf gives -1 if the array
        // lacks that value.
        val tenMinutes = context.resources.getIntArray(R.array.reminder_values).indexOf(10)
        dialog.requireDialog().findViewById<GridView>(R.id.gridview).performItemClick(null, tenMinutes, 0)
        (dialog.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // start minus 10 × 60 000 ms: for a start at now + 7 200 000 ms, the trigger is now + 6
        // 600 000 ms.
        assertEquals(start - 10 * 60_000L, alarm.triggerAtTime)
        // The dialog stores the trip on the IO thread; the alarm reads it back when it fires.
        waitFor(5_000) { LocalItineraryManager.loadItinerary(context, trip.id) != null }
        // The saved Intent is the one the alarm's PendingIntent would broadcast, so the receiver
        // gets what the alarm would deliver.
        ItineraryReminderReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        // Same notification id as before, now expected at high priority.
        assertEquals(NotificationCompat.PRIORITY_HIGH, notifications.getNotification(trip.id).priority)
    }
}
