/*
 * Keeps one ongoing trip-tracking notification up to date as TripTrackerService reports trip
 * events. A single NotificationCompat builder starts in a waiting state with an indeterminate bar
 * and two actions. Each callback mutates that same builder through updateNotification, which
 * reposts it under id 9. Any field a callback leaves untouched keeps the value an earlier callback
 * gave it.
 */
package net.garvotia.triptracker.domain

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.app.NotificationCompat
import java.util.Date
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.NaoNotificationBuilder
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.TripTrackerActivity
import net.garvotia.triptracker.ui.TripTrackerTagActivity
import timber.log.Timber

class TripTrackerNotificationController(
    private val context: Context) : TripTrackerService.TrackerListener {

    /**
     * Read on each onTripProgress call to mark the notification local-only, which keeps it from
     * being bridged to other devices such as wearables; onTripStop always forces local-only.
     */
    var isLocalOnly: Boolean = false

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
    /**
     * Built once and shared by every callback. The two action PendingIntents come from getter
     * properties declared below, which have no backing field, so they can be read here before
     * their declarations.
     */
    private val notificationBuilder = NaoNotificationBuilder(context, "7_tracker")
            .setSmallIcon(R.drawable.ic_notification_trip_tracker)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(context.getString(R.string.ui_tripTracker_notif_title))
            .setContentText(context.getString(R.string.ui_tripTracker_notif_waiting_text))
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .addAction(R.drawable.ic_action_cancel, context.getString(R.string.ui_tripTracker_notif_action_stop), stopPendingIndent)
            .addAction(R.drawable.ic_action_crowd, context.getString(R.string.ui_tripTracker_notif_action_crowd), tagPendingIndent)

    val notificationId: Int
        get() = NOTIFICATION_ID

    // region TrackerListener

    override fun onLocationChanged(location: Location) {
    }

    override fun onTagChanged(tag: Alert.Tag?) {
    }

    override fun onTripStart(tripTrackerProgress: TripTrackerProgress) {
        Timber.v("onTripStart $tripTrackerProgress")
        // Only the title and tap target change; the waiting text and indeterminate bar stay. A tap
        // opens the stop screen for the origin stop at the current time.
        updateNotification { builder ->
            builder.setContentTitle(context.getString(R.string.ui_tripTracker_notif_onWay_text, tripTrackerProgress.destinationStop.name))
            builder.setContentIntent(getPendingIndent(false, tripTrackerProgress.originStop))
        }
    }

    override fun onTripProgress(tripTrackerProgress: TripTrackerProgress) {
        Timber.v("onTripProgress $tripTrackerProgress")

        // With no current stop the whole update is skipped, including the reached branch.
        val stop = tripTrackerProgress.stop ?: return
        updateNotification { builder ->
            builder.setLocalOnly(isLocalOnly)
            // Determinate bar: tripStopsCount 8 and tripProgress 3 draws 3 of 8.
            builder.setProgress(tripTrackerProgress.tripStopsCount, tripTrackerProgress.tripProgress, false)
            // The flags are nullable and null counts as false; approaching is tested first, so it
            // wins when both flags are true.
            if (tripTrackerProgress.isDestinationApproaching == true) {
                // Vous allez bientôt arriver...
                builder.setContentTitle(context.getString(R.string.ui_tripTracker_notif_getOff_title))
                builder.setContentText("\uD83D\uDE8F " + tripTrackerProgress.destinationStop.name)
                builder.setContentIntent(getPendingIndent(true, tripTrackerProgress.originStop))
                // Vibration timings in ms: no delay, buzz 150, pause 300, buzz 100, pause 25, buzz
                // 100.
                builder.setVibrate(longArrayOf(0, 150, 300, 100, 25, 100))
            } else if (tripTrackerProgress.isDestinationReached == true) {
                // Le bus/tram est arrivé...
                builder.setProgress(0, 0, false)
                // Zero progress hides the bar, and the system removes the notification 300000 ms
                // after it is posted.
                builder.setTimeoutAfter(TimeUnit.MINUTES.toMillis(5))
                builder.setContentTitle(context.getString(R.string.ui_tripTracker_notif_reached_title, tripTrackerProgress.destinationStop.name))
                builder.setContentText(context.getString(R.string.ui_tripTracker_notif_reached_text))
                builder.setContentIntent(null)
                builder.setVibrate(longArrayOf(0, 150, 300, 100, 25, 100))
                // The finished notification becomes swipeable and loses both actions; nothing in
                // this class adds them back.
                builder.setOngoing(false)
                builder.clearActions()
            } else {
                val icon = if (tripTrackerProgress.isNextStop == true) "\uD83D\uDE8C" else "\uD83D\uDE8F"
                val contextText = icon + " " + stop.name
                val arrivalTime = tripTrackerProgress.eta
                // The ETA goes through the device time format, then FormatUtils.formatTimeAmPm; a
                // null ETA sets a null subtext, clearing any earlier arrival line.
                val subText = if (arrivalTime != null) {
                    val timeFormatted = timeFormat.format(arrivalTime)
                    val timeFolmatted = FormatUtils.formatTimeAmPm(context, timeFormatted)
                    context.getString(R.string.ui_tripTracker_arrive_at, timeFolmatted)
                } else {
                    null
                }
                builder.setContentText(contextText)
                builder.setSubText(subText)
                builder.setContentIntent(getPendingIndent(true, tripTrackerProgress.originStop))
            }
        }
    }

    override fun onTripStop() {
        Timber.d("onTripStop")
        // The progress bar, subtext and timeout from earlier updates remain on the shared builder.
        updateNotification { builder ->
            builder.setLocalOnly(true)
            builder.setContentTitle(context.getString(R.string.ui_tripTracker_notif_title))
            builder.setContentText(context.getString(R.string.ui_tripTracker_notif_stopping_text))
            builder.setShowWhen(false)
            builder.setOngoing(false)
            builder.clearActions()
        }
    }

    // endregion

    fun getNotification(): Notification {
        return notificationBuilder.build()
    }

    /**
     * Builds a service PendingIntent carrying TripTrackerService.cancel(context); it is read once,
     * when the builder is initialised.
     */
    private val stopPendingIndent: PendingIntent
        get() = PendingIntentCompat.getService(
            context,
            0,
            TripTrackerService.cancel(context),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

    private val tagPendingIndent: PendingIntent
        get() {
            val intent = Intent(context, TripTrackerTagActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return PendingIntentCompat.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    /**
     * viewInApp opens TripTrackerActivity, otherwise StopActivity for fromStop. Every activity
     * PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so an intent matching an
     * existing one updates that one's extras.
     */
    private fun getPendingIndent(viewInApp: Boolean, fromStop: Stop): PendingIntent? {
        val intent = if (viewInApp) {
            Intent(context, TripTrackerActivity::class.java)
        } else {
            StopActivity.createForTracker(context, fromStop, Date())
        }
        return PendingIntentCompat.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun showNotification() {
        notificationManager.notify(notificationId, getNotification())
    }

    /**
     * The lambda mutates the shared builder, then a new Notification is built and posted under the
     * same id, replacing the visible one.
     */
    private fun updateNotification(builderFunction: (builder: NotificationCompat.Builder) -> Unit) {
        builderFunction.invoke(notificationBuilder)
        showNotification()
    }

    companion object {
        private const val NOTIFICATION_ID = 9
    }

}
