/*
 * Shows a dialog of snooze durations read from a resource array, with labels built from hour
 * plurals. Picking one stores the current time plus that many hours through StateHelper. Any
 * dismissal, including cancel, finishes the activity. Existing alert notifications are cleared as
 * soon as it is created.
 */
package net.garvotia.alerts.ui.notification

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.alerts.domain.AlertNotificationsManager
import net.garvotia.core.domain.StateHelper

class TrafficSnoozeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val durationsInHours = resources.getIntArray(R.array.snooze_values)
        val items = arrayOfNulls<CharSequence>(durationsInHours.size)

        val resources = resources
        for (i in durationsInHours.indices) {
            val hour = durationsInHours[i]
            items[i] =
                resources.getQuantityString(R.plurals.ui_traffic_notification_snooze_hour, hour, hour)
        }

        val activity = this

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.ui_traffic_notification_action_snooze)
            .setItems(items) { dialog, which ->
                val hours = durationsInHours[which]
                // For example, a choice of 2 hours stores the current time plus 7,200,000 ms.
                val date = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours.toLong())
                StateHelper(applicationContext).setTrafficSnoozeDate(date)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .setOnDismissListener {
                // The activity sets no content view of its own, so it ends whenever the dialog
                // closes.
                activity.finish()
            }
            .show()

        //Annulation des notifications
        val notificationManager = AlertNotificationsManager(this)
        notificationManager.clearNotifications()
    }
}
