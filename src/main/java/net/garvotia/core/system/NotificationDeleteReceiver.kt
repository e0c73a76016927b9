/*
 * Handles the broadcast fired when the user dismisses a notification, and routes on an integer
 * category extra to per-kind cleanup. The companion's create overloads build explicit intents
 * carrying the category and an id, and onReceive reads them back. An itinerary dismissal
 * unregisters the notification and any pending alarm, deletes the itinerary, then announces it
 * with a local ACTION_NOTIFICATION_DELETED broadcast. A traffic-comment dismissal removes the
 * dynamic shortcut keyed by the alert id, and a traffic dismissal is only logged.
 */
package net.garvotia.core.system

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutManagerCompat
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.itineraries.domain.ItineraryNotificationsManager
import net.garvotia.itineraries.domain.LocalItineraryManager
import timber.log.Timber

/**
 * Notification delete event receiver.
 */
class NotificationDeleteReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_NOTIFICATION_DELETED =
            "NotificationDeleteReceiver.ACTION_NOTIFICATION_DELETED"
        const val EXTRA_CATEGORY = "NotificationDeleteReceiver.EXTRA_CATEGORY"
        const val EXTRA_ID = "NotificationDeleteReceiver.EXTRA_ID"

        const val CATEGORY_ITINERARY = 0
        const val CATEGORY_TRAFFIC = 1
        const val CATEGORY_TRAFFIC_COMMENT = 2

        /**
         * Puts the id as an Int, which onReceive reads back only for CATEGORY_ITINERARY; the
         * traffic categories read EXTRA_ID as a String.
         */
        fun create(context: Context, category: Int, id: Int): Intent {
            return Intent(context, NotificationDeleteReceiver::class.java)
                .putExtra(EXTRA_CATEGORY, category)
                .putExtra(EXTRA_ID, id)
        }

        fun create(context: Context, alert: Alert): Intent {
            return Intent(context, NotificationDeleteReceiver::class.java)
                .putExtra(EXTRA_CATEGORY, CATEGORY_TRAFFIC)
                .putExtra(EXTRA_ID, alert.id)
        }

        fun create(context: Context, alertCommentView: AlertCommentView): Intent {
            return Intent(context, NotificationDeleteReceiver::class.java)
                .putExtra(EXTRA_CATEGORY, CATEGORY_TRAFFIC_COMMENT)
                .putExtra(EXTRA_ID, alertCommentView.alertId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onReceive ${intent.extras?.keySet()}")
        // An intent without a category is treated as an itinerary, so with no extras at all it
        // ends up deleting itinerary id 0.
        val category = intent.getIntExtra(EXTRA_CATEGORY, CATEGORY_ITINERARY)

        // Categories other than the three constants fall through and do nothing.
        when (category) {
            CATEGORY_ITINERARY -> onDeleteItineraryNotification(
                context, intent.getIntExtra(
                    EXTRA_ID, 0
                )
            )
            CATEGORY_TRAFFIC -> onDeleteAlertNotification(
                context,
                intent.getStringExtra(EXTRA_ID)!!
            )
            CATEGORY_TRAFFIC_COMMENT -> onDeleteAlertCommentNotification(
                context,
                intent.getStringExtra(EXTRA_ID)!!
            )
        }
    }

    private fun onDeleteAlertNotification(context: Context, id: String) {
        Timber.v("onDeleteAlertNotification $id")
    }

    private fun onDeleteAlertCommentNotification(context: Context, id: String) {
        Timber.v("onDeleteAlertCommentNotification $id")

        // The shortcut id is the alert id that create(context, alertCommentView) stored in
        // EXTRA_ID.
        ShortcutManagerCompat.removeDynamicShortcuts(context, listOf(id))
    }

    private fun onDeleteItineraryNotification(context: Context, id: Int) {
        Timber.v("onDeleteItineraryNotification $id")

        val manager = ItineraryNotificationsManager(context)

        with(manager) {
            unregisterNotification(id)

            // The alarm is cancelled only when one is registered, and unregisterAlarm supplies the
            // PendingIntent that AlarmManager.cancel needs to find it.
            if (containsAlarm(id)) {
                val pendingIntent = unregisterAlarm(id)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)

                Timber.v("alarm removed.")
            }
        }

        // The broadcast carries the itinerary's Int id and is sent after deleteItinerary, so
        // receivers see the itinerary already gone.
        val deleteIntent =
            Intent(ACTION_NOTIFICATION_DELETED).putExtra(EXTRA_ID, id)
        LocalItineraryManager.deleteItinerary(context, id)
        context.sendLocalBroadcast(deleteIntent)
    }
}
