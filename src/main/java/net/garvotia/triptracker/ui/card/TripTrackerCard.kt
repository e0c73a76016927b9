/*
 * A card that shows live trip-tracking progress: the current or next stop, the stops left, the
 * time to arrival and the ETA. It listens to TripTrackerService. On connect it either shows a
 * waiting state or the progress, and it adds a "change destination" action. Each onTripProgress
 * rewrites the texts, the progress bar and the visibility. On disconnect it switches to a
 * "destination reached" layout and tells the callback. bindView must run before any other call,
 * since every view is lateinit and reading one sooner throws UninitializedPropertyAccessException.
 */
package net.garvotia.triptracker.ui.card

import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.ui.Card
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.triptracker.system.TripTrackerService
import timber.log.Timber

class TripTrackerCard(
    context: Context,
) : Card(context, layoutId = R.layout.card_trip_tracker),
    TripTrackerService.TrackerListener {

    /**
     * Follows the device's 12/24-hour setting for the ETA clock time.
     */
    private val timeFormat: DateFormat =
        android.text.format.DateFormat.getTimeFormat(context)

    private lateinit var timeView: TextView
    private lateinit var timeTitleView: TextView

    private lateinit var destinationTitleView: TextView
    private lateinit var destinationView: TextView
    private lateinit var destinationEtaView: TextView
    private lateinit var progressView: LinearProgressIndicator
    private lateinit var progressStatusTextView: TextView

    private lateinit var reachedTitleView: TextView
    private lateinit var reachedTextView: TextView

    /**
     * The host's hooks for clicks and arrival; while null, these events are dropped.
     */
    var callback: Callback? = null

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        destinationTitleView = contentView.findViewById(R.id.tripTracker_destination_title)
        destinationView = contentView.findViewById(R.id.tripTracker_destination)
        destinationEtaView = contentView.findViewById(R.id.tripTracker_destination_eta)
        timeTitleView = contentView.findViewById(R.id.tripTracker_time_title)
        timeView = contentView.findViewById(R.id.tripTracker_time)
        progressView = contentView.findViewById(R.id.tripTracker_progress)
        progressStatusTextView = contentView.findViewById(R.id.tripTracker_progress_status)

        reachedTitleView = contentView.findViewById(R.id.tripTracker_reached_title)
        reachedTextView = contentView.findViewById(R.id.tripTracker_reached_text)

        showContent()
    }

    override fun onTripStart(progress: TripTrackerProgress) {
        super.onTripStart(progress)
    }

    /**
     * A null stop means the tracker has no position on the route yet, so the indeterminate waiting
     * state is shown. The change-destination action captures this tripProgress, so later updates
     * do not change the originStop it passes. The reached views are hidden in case an earlier
     * disconnect showed them.
     */
    fun onTripTrackerServiceConnected(tripProgress: TripTrackerProgress) {
        if (tripProgress.stop == null) {
            onTripTrackerWaitingForDeparture(tripProgress)
        } else {
            onTripProgress(tripProgress)
        }
        showMoreAction(R.string.ui_tripTracker_change_destination) {
            callback?.onChangeDestinationClick(tripProgress.originStop)
        }

        reachedTitleView.visibility = View.GONE
        reachedTextView.visibility = View.GONE
    }

    private fun onTripTrackerWaitingForDeparture(tripProgress: TripTrackerProgress) {
        Timber.i("onTripTrackerWaitingForDeparture")

        // It has no stop index to show yet, so the bar is indeterminate and the status and ETA
        // lines are hidden. The time views are left as they were.
        progressView.isIndeterminate = true
        destinationTitleView.setText(R.string.ui_tripTracker_waiting_departure)
        destinationView.text = tripProgress.destinationStop.name
        destinationTitleView.visibility = View.VISIBLE
        destinationView.visibility = View.VISIBLE
        progressView.visibility = View.VISIBLE
        progressStatusTextView.visibility = View.GONE
        destinationEtaView.visibility = View.GONE
    }

    /**
     * Treats every disconnect as arrival: it hides all progress views and shows the reached texts.
     * It calls onDestinationReached on each call, not just the first.
     */
    fun onTripTrackerServiceDisconnected() {
        progressStatusTextView.visibility = View.GONE

        destinationTitleView.visibility = View.GONE
        destinationEtaView.visibility = View.GONE
        destinationView.visibility = View.GONE
        progressView.visibility = View.GONE
        timeView.visibility = View.GONE
        timeTitleView.visibility = View.GONE

        reachedTitleView.visibility = View.VISIBLE
        reachedTextView.visibility = View.VISIBLE

        callback?.onDestinationReached()
        hideModeAction()
    }

    override fun onTripProgress(tripProgress: TripTrackerProgress) {
        Timber.i("onTripTrackingChangedChanged $tripProgress")

        // With no current stop it returns early and leaves every view unchanged.
        val stop = tripProgress.stop ?: return
        progressStatusTextView.visibility = View.VISIBLE

        destinationTitleView.visibility = View.VISIBLE
        destinationEtaView.visibility = View.VISIBLE
        destinationView.visibility = View.VISIBLE
        progressView.visibility = View.VISIBLE
        destinationView.text = tripProgress.destinationStop.name
        // The reached title is filled in here, ahead of time, so it is ready when
        // onTripTrackerServiceDisconnected makes it visible.
        reachedTitleView.text = context.getString(
            R.string.ui_tripTracker_notif_reached_title,
            tripProgress.destinationStop.name
        )

        progressView.isIndeterminate = false
        // The bar runs from 0 up to the trip's stop count. For example, 10 stops with tripProgress
        // 4 fills 40%.
        progressView.max = tripProgress.tripStopsCount

        progressView.progress = tripProgress.tripProgress
        // isNextStop chooses both the wording and the emoji: the "next stop" text with 🚌 while
        // moving toward a stop, otherwise the "current stop" text with 🚏. Both strings take the
        // emoji and then the stop name.
        val progressResText = if (tripProgress.isNextStop) {
            R.string.ui_tripTracker_next_stop
        } else {
            R.string.ui_tripTracker_current_stop
        }
        val progressResEmoji = if (tripProgress.isNextStop) {
            "🚌"
        } else {
            "🚏"
        }
        progressStatusTextView.text = progressStatusTextView.context.getString(
            progressResText,
            progressResEmoji,
            stop.name
        )

        // With 10 stops and progress 4, this gives 6. The value picks the plural form and also
        // fills its number.
        val nbStopRemaining = tripProgress.tripStopsCount - tripProgress.tripProgress
        destinationTitleView.text = destinationTitleView.context.resources.getQuantityString(
            R.plurals.ui_tripTracker_stops_before,
            nbStopRemaining,
            nbStopRemaining
        )

        val eta = tripProgress.eta
        if (eta != null) {
            // Clamped at zero so a passed ETA shows 0 minutes instead of a negative count. For
            // example, an ETA 5 minutes ahead gives 300000 ms, which is 300 s.
            val timeUntilTimestampMillis = (eta.time - System.currentTimeMillis()).coerceAtLeast(0L)
            val minutesFormatted = FormatUtils.formatMinutesFromSec(
                context,
                TimeUnit.MILLISECONDS.toSeconds(timeUntilTimestampMillis)
            )
            // The clock time of the ETA goes into the "arrive at" line, and the minute count goes
            // into timeView.
            val formattedHours = FormatUtils.formatTimeAmPm(context, timeFormat.format(eta))

            timeView.text = minutesFormatted
            destinationEtaView.text = context.getString(R.string.ui_tripTracker_arrive_at, formattedHours)

            timeView.visibility = View.VISIBLE
            timeTitleView.visibility = View.VISIBLE
            destinationEtaView.visibility = View.VISIBLE
        } else {
            // Without an ETA the whole time block and the "arrive at" line are hidden.
            timeView.visibility = View.GONE
            timeTitleView.visibility = View.GONE
            destinationEtaView.visibility = View.GONE
        }
    }

    /**
     * The service's stop, location and tag events are ignored; the card reacts only to connect,
     * disconnect and progress.
     */
    override fun onTripStop() {
    }

    override fun onLocationChanged(location: Location) {
    }

    override fun onTagChanged(tag: Alert.Tag?) {
    }

    override fun setTintColor(color: Int) {
        super.setTintColor(color)

        // Titles use the secondary text colour and values the primary one.
        timeTitleView.setTextColor(textSecondaryColor)
        timeView.setTextColor(textPrimaryColor)

        destinationTitleView.setTextColor(textSecondaryColor)
        destinationView.setTextColor(textPrimaryColor)
        destinationEtaView.setTextColor(textPrimaryColor)

        // The bar uses the raw tint colour, not a colour derived from it, over the
        // surface-container track.
        progressView.setIndicatorColor(color)
        progressView.trackColor = surfaceContainerColor
    }

    interface Callback {
        fun onCloseClick()
        fun onChangeDestinationClick(visiblePlace: Stop)
        fun onDestinationReached()
    }
}
