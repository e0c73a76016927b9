/*
 * Shows, for one stop, the stops that come next on a single trip, picked from a list of schedules.
 * setStop and setSchedules supply the data, and the previous, now and next actions move
 * currentSchedule through that list by departure time. Each move goes through setSchedule, which
 * updates the title and the action buttons and then calls setTripId. setTripId loads the following
 * stops through execute, and bindTripStops rebuilds the content rows from them. setStop must come
 * before a schedule is chosen, or no stops load, and bindView must have run so that localView
 * exists for the rows.
 */
package net.garvotia.stops.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Date
import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.Card
import net.garvotia.routes.data.model.TripStop
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.database.TripsDatabaseGateway

import timber.log.Timber

/**
 * Card de la fiche d'un arrêt affichant le détail des prochains arrêts d'une reference.
 */
class TripCard(
    context: Context,
) : Card(context, R.string.ui_schedules_trip, R.layout.card_trip) {

    private val timeFormat by lazy { android.text.format.DateFormat.getTimeFormat(context) }
    private val tripsDatabaseGateway by lazy { TripsDatabaseGateway() }
    /**
     * Previous, next and findNextSchedule treat this list as sorted by departure: find returns the
     * first later entry and findLast the last earlier one.
     */
    private val schedules = mutableListOf<Schedule>()

    private var stop: Stop? = null
    private var tripId: Long? = null
    private var currentSchedule: Schedule? = null
    private var localView: ViewGroup? = null

    var onTripStopClickListener: ((TripStop) -> Unit)? = null

    init {
        setActionsVisible(true)
    }

    fun setStop(stop: Stop) {
        Timber.i("setStop $stop")
        this.stop = stop
    }

    fun setSchedules(schedules: List<Schedule>) {
        Timber.i("setSchedules size=${schedules.size}")
        this.schedules.clear()
        this.schedules += schedules
        // A null currentSchedule is never contained, so the first call always moves to the next
        // departure. A refreshed list keeps the current choice only if it still holds an equal
        // schedule.
        if (!schedules.contains(this.currentSchedule)) {
            findNextSchedule()
        }
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        this.localView = contentView
        // The card stays hidden until bindTripStops receives at least one stop.
        hideCard()
    }

    override fun onPreviousClick() {
        Timber.d("onPreviousClick")
        val currentSchedule = this.currentSchedule ?: return

        // For departures 10:00, 10:15 and 10:30 with 10:15 current, this picks 10:00, and
        // onNextClick picks 10:30.
        val previousSchedule = schedules.findLast { it.departure.before(currentSchedule.departure) }
        if (previousSchedule != null) {
            setSchedule(previousSchedule)
        } else {
            Timber.w("No previous departure found")
        }
    }

    override fun onNowClick() {
        Timber.d("onNowClick")
        findNextSchedule()
    }

    override fun onNextClick() {
        Timber.d("onNextClick")
        val currentSchedule = this.currentSchedule ?: return

        val nextSchedule = schedules.find { it.departure.after(currentSchedule.departure) }
        if (nextSchedule != null) {
            setSchedule(nextSchedule)
        } else {
            Timber.w("No next departure found")
        }
    }

    private fun findNextSchedule() {
        Timber.v("findNextSchedule for ${CalendarUtils.nowTruncateToMinute()} in [${schedules.firstOrNull()?.departure}, ${schedules.lastOrNull()?.departure}]")

        val now = CalendarUtils.nowTruncateToMinute()
        // A departure equal to the truncated minute counts as next: at 10:15, the departures 10:00
        // and 10:15 give 10:15.
        val schedule = schedules
            .find { !it.departure.before(now) }
        if (schedule != null) {
            setSchedule(schedule)
        } else {
            Timber.w("No schedule found")
        }
    }

    private fun setSchedule(schedule: Schedule) {
        Timber.v("setSchedule $schedule")
        currentSchedule = schedule

        setTripId(schedule.tripId, schedule.departure)

        val departTime = timeFormat.format(schedule.departure)
        setTitle(
            context.getString(
                R.string.ui_schedules_trip,
                FormatUtils.formatTimeAmPm(context, departTime)
            )
        )
        // Only real-time schedules get the icon; the others pass 0.
        setTitleDrawable(if (schedule.isRealTime()) R.drawable.ic_realtime else 0)

        // Gestion des états des boutons d'actions
        val currentPosition = schedules.indexOf(schedule)
        // indexOf matches by equality. With three schedules and index 2, next is disabled; with
        // index 0, previous is disabled.
        setActionPreviousEnabled(currentPosition > 0)
        setActionNextEnabled(currentPosition < schedules.size - 1)
    }

    private fun setTripId(tripId: Long, stopDeparture: Date) {
        Timber.v("setTripId tripId=$tripId stopDeparture=$stopDeparture")
        // The id is stored even when no stop is set yet, but then no query runs.
        this.tripId = tripId
        val stop = this.stop ?: return

        execute(
            block = {
                tripsDatabaseGateway.getNextStops(tripId, stopDeparture, stop.order)
            },
            onSuccess = { tripStops ->
                bindTripStops(tripStops, stop)
            }, onError = {
                Timber.e(it, "Can't get next stops for tripId=$tripId stopDeparture=$stopDeparture order=${stop.order}")
            }
        )
    }

    private fun bindTripStops(tripStops: List<TripStop>, stop: Stop) {
        Timber.d("bindTripStops $tripStops")

        // This local format shadows the lazy field, and the lines below use it.
        val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
        val inflater = LayoutInflater.from(context)

        // Clearing first makes each bind replace the earlier rows instead of adding to them.
        localView?.removeAllViews()

        for ((index, tripStop) in tripStops.withIndex()) {
            val layout = inflater
                .inflate(R.layout.list_item_next_stops, localView, false)
            // Each listener captures its own tripStop, so a click reports the row that was tapped.
            layout.setOnClickListener { onTripStopClickListener?.invoke(tripStop) }

            val stopView: StopStepView = layout.findViewById(R.id.itemStop)
            stopView.setDepth(1)
            stopView.setText(tripStop.name)
            stopView.setTextColor(textPrimaryColor)
            stopView.setDepthsVisibility(1)
            stopView.setColor(backgroundColor = stop.backColor, lightColor = stop.lightColor)

            // Orientation and style depend on the row's position: only row, first, last or middle.
            // The last row and an only row share style 2.
            if (tripStops.size == 1) {
                stopView.setOrientationTop(0)
                stopView.setOrientationBottom(0)
                stopView.setStyle(2)
            } else if (index == 0) {
                stopView.setOrientationTop(0)
                stopView.setOrientationBottom(2)
                stopView.setStyle(0)
            } else if (index == tripStops.size - 1) {
                stopView.setOrientationTop(2)
                stopView.setOrientationBottom(0)
                stopView.setStyle(2)
            } else {
                stopView.setOrientationTop(2)
                stopView.setOrientationBottom(2)
                stopView.setStyle(0)
            }

            stopView.invalidateStopStepDrawable()

            val textView: TextView = layout.findViewById(R.id.itemTime)
            val departure = tripStop.departure
            textView.setTextColor(textPrimaryColor)
            textView.text = if (departure != null) {
                // Retard temps réel exprimé en minutes
                val delayMinutes = currentSchedule?.getRealtimeDelay() ?: 0L
                val realDeparture = Date(departure.time + TimeUnit.MINUTES.toMillis(delayMinutes))

                timeFormat.format(realDeparture)
            } else {
                "-"
            }

            localView?.addView(layout)
        }

        // An empty result hides the whole card rather than showing an empty content area.
        if (tripStops.isNotEmpty()) {
            showCard()
            showContent()
        } else {
            hideCard()
        }
    }
}
