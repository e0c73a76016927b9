/*
 * Shows the upcoming departures for one stop, either as a row of departure slots when the date is
 * today or as a timetable for any other day. bindView finds the views and waits for the parent to
 * get a width, then onContentMeasured inflates as many slots as fit and binds whatever schedules
 * are already stored. setSchedules and onResume rebind only after that measurement, so data set
 * earlier waits for it. populateSchedules fills the slots in departure order, sends past
 * departures to previousSchedule, may give the final slot to the day's last trip, and builds a
 * headsign legend from TerminusHelper. Taps on a slot or a timetable entry open a reminder dialog
 * for the stop passed to setStop.
 */
package net.garvotia.schedules.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.doOnPreDrawWhenMeasured
import net.garvotia.core.ui.Card
import net.garvotia.reminders.ui.ScheduleReminderDialogFragment
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.domain.NoMoreServiceError
import net.garvotia.schedules.domain.TerminusHelper
import net.garvotia.settings.data.PrefUtils
import net.garvotia.stops.data.model.Stop
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A Card built on the card_schedules layout; fragmentManager is used only to show the reminder
 * dialog.
 */
class SchedulesCard(
    context: Context,
    private val fragmentManager: FragmentManager,
) : Card(context, R.string.ui_schedules_next_departures, R.layout.card_schedules) {

    /**
     * Assigns a letter to each destination while slots are bound; the map it collects becomes the
     * headsign legend.
     */
    private val terminusHelper = TerminusHelper()
    /**
     * Null until setSchedules runs, and null means slots show a loading state; the stored list is
     * already filtered to recent departures.
     */
    private var schedules: List<Schedule>? = null
    private var stop: Stop? = null
    /**
     * Starts as now, and bindSchedules replaces it with the first schedule's real-time departure.
     */
    private var date: Date = Date()
    /**
     * True only when the date is today and the real-time preference is on; it also styles the
     * dummy subtitle used to measure slot widths.
     */
    private var useRealtimeSchedules = false

    /**
     * nextSchedule is always the first entry of scheduleViews, while previousSchedule is never in
     * that list and only shows a departure already past.
     */
    private lateinit var nextSchedule: ScheduleView
    private lateinit var previousSchedule: ScheduleView
    private lateinit var schedulesView: LinearLayout
    private lateinit var timeTableView: TimeTableView
    private lateinit var headsignsView: ViewGroup

    /**
     * Slots in display order: nextSchedule first, then the items inflated into schedulesView.
     */
    private val scheduleViews = mutableListOf<ScheduleView>()

    // // Formats  /////////////////////////////////////////////////////////////////////////////////
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(context)

    // // Layout inflater //////////////////////////////////////////////////////////////////////////
    private val layoutInflater = LayoutInflater.from(context)

    // // Measuring & resizing /////////////////////////////////////////////////////////////////////
    private var isCardMeasured = false

    // // Listeners ////////////////////////////////////////////////////////////////////////////////
    private val onScheduleViewClickListener = View.OnClickListener { view ->
        if (view !is ScheduleView) return@OnClickListener
        // A slot that returns no schedule from getSchedule does not open a dialog.
        val schedule = view.getSchedule() ?: return@OnClickListener

        createReminder(schedule)
    }

    /**
     * Timetable taps lead to the same reminder dialog as taps on the departure row.
     */
    private val onScheduleClickListener = object : TimeTableView.OnScheduleClickListener {
        override fun onScheduleClick(schedule: Schedule) {
            createReminder(schedule)
        }
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        schedulesView = contentView.findViewById(R.id.schedulesView)
        timeTableView = contentView.findViewById(R.id.timetableView)
        previousSchedule = contentView.findViewById(R.id.previousSchedule)
        nextSchedule = contentView.findViewById(R.id.nextSchedule)
        headsignsView = contentView.findViewById(net.garvotia.R.id.headsigns)

        (schedulesView.dividerDrawable.mutate()
                as GradientDrawable).setColor(surfaceContainerColor)
        // Inflated slots get this listener in fillSchedulesContainer; previousSchedule gets none.
        nextSchedule.setOnClickListener(onScheduleViewClickListener)
        timeTableView.apply {
            this.setDate(this@SchedulesCard.date)
            setRouteColor(surfaceContainerColor)
            setOnScheduleClickListener(onScheduleClickListener)
        }

        // Rebinding starts from nextSchedule alone so slots from an earlier layout are not kept.
        scheduleViews.apply {
            clear()
            add(nextSchedule)
        }

        // This runs before a draw and fills the slots once the parent has a width; a pass with
        // zero width is skipped and the next one awaited. Until schedules are set, every slot
        // shows a loading state.
        parent.doOnPreDrawWhenMeasured({ parent.measuredWidth != 0 }) {
            // Inflates the slots and binds before the loading flags are set, so a slot is left
            // loading only while schedules is still null.
            onContentMeasured(parent as ViewGroup)
            scheduleViews.forEach {
                it.setLoadingTint(surfaceContainerColor, surfaceContainerColor)
                it.setLoading(schedules == null)
            }
        }

        bindTitle()
        // Before schedules arrive, previousSchedule is made invisible rather than gone, which
        // keeps its space in the row.
        setTimeTableVisibility()

        showContent()
        // Does nothing until setStop has been called; otherwise opens the full schedule screen for
        // the current date.
        showMoreAction(R.string.ui_schedules_showMore) {
            val stop = stop ?: return@showMoreAction
            val intent = SchedulesActivity.create(context, stop, date)
            context.startActivity(intent)
        }
    }

    private fun createReminder(schedule: Schedule) {
        // Uses the stop given to setStop.
        val dialog = ScheduleReminderDialogFragment.create(stop!!, schedule)
        dialog.show(fragmentManager, "ScheduleReminderDialogFragment")
    }

    fun setStop(stop: Stop) {
        this.stop = stop
    }

    /**
     * Must run after bindView, because timeTableView is lateinit; it also recomputes
     * useRealtimeSchedules for the new date.
     */
    fun setDate(date: Date) {
        this.date = date

        val isToday = DateUtils.isToday(date.time)
        useRealtimeSchedules = isToday && PrefUtils.isRealtimeScheduleEnabled(context)

        timeTableView.setDate(this.date)
    }

    fun setSchedules(schedules: List<Schedule>) {
        Timber.d("setSchedules")
        // Keep schedules departing from five minutes ago onwards
        val lastSchedule =
            CalendarUtils.addMinutes(CalendarUtils.nowTruncateToMinute(), -5)

        // Compares the scheduled departure, not the real-time one: at 10:00 a 9:55 departure is
        // kept because it is not before 9:55, while 9:54 is dropped.
        this.schedules = schedules.filter { !it.departure.before(lastSchedule) }

        // Before measurement the list is only stored, and onContentMeasured binds it later.
        if (isCardMeasured) bindSchedules()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding on resume recomputes the minutes-until-departure subtitles against the current
        // time.
        if (isCardMeasured) bindSchedules()
    }

    private fun bindTitle() {
        val isToday = DateUtils.isToday(date.time)
        if (isToday) {
            setTitle(R.string.ui_schedules_next_departures)
        } else {
            val dateStr = DateUtils.formatDateTime(
                context,
                date.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
            )
            setTitle(dateStr)
        }
    }

    /**
     * Today shows the row of slots and hides the timetable; any other day does the opposite.
     */
    fun setTimeTableVisibility() {
        val isToday = DateUtils.isToday(date.time)
        if (isToday) {
            timeTableView.isGone = true
            previousSchedule.isInvisible = schedules == null
            nextSchedule.isVisible = true
            schedulesView.isVisible = true
            Timber.d("setTimeTableVisibility: GONE")
        } else {
            timeTableView.isVisible = true
            previousSchedule.isGone = true
            nextSchedule.isGone = true
            schedulesView.isGone = true
            Timber.d("setTimeTableVisibility: VISIBLE")
        }
    }

    // // Content resize & fill ////////////////////////////////////////////////////////////////////

    internal fun onContentMeasured(parent: ViewGroup) {
        Timber.d("onContentMeasured")
        // Set first, so any later setSchedules or onResume binds straight away.
        isCardMeasured = true
        fillSchedulesContainer(parent)
        bindSchedules()
    }

    /**
     * Calculate how many simple [TextView] can be put in the schedules container.
     */
    private fun fillSchedulesContainer(parent: ViewGroup) {
        // Slots are capped at one fewer than the future departures because nextSchedule already
        // counts as one. Example: width for 5 and 3 future departures gives 2 inflated items plus
        // nextSchedule. With no future departures the cap is negative and the loop adds nothing;
        // if schedules is still null the width alone decides.
        val max = schedules
        val maxTextViews = getTextViewCount(schedulesView, parent).let { size ->
            if (max == null) size else size.coerceAtMost(findFutureSchedulesCount(max) - 1)
        }

        // Views are rebuilt only when the count changes, and the rebuild resets scheduleViews with
        // them.
        if (schedulesView.childCount != maxTextViews) {
            schedulesView.removeAllViews()
            scheduleViews.apply {
                clear()
                add(nextSchedule)
            }

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            for (i in 0 until maxTextViews) {
                val view = layoutInflater.inflate(
                    R.layout.card_schedules_item,
                    schedulesView,
                    false
                ) as ScheduleView
                view.setOnClickListener(onScheduleViewClickListener)

                schedulesView.addView(view, layoutParams)
                scheduleViews.add(view)
            }
        }
    }

    /**
     * Assumes the list is sorted by departure and counts those strictly after now, truncated to
     * the minute. Example: at 10:00 with 9:58, 10:00 and 10:05, the 9:58 and 10:00 entries are
     * skipped and the result is 1.
     */
    private fun findFutureSchedulesCount(schedules: List<Schedule>): Int {
        var point = 0
        val now = Calendar.getInstance()
            .apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time

        while (point < schedules.size && !now.before(schedules[point].departure)) {
            point++
        }

        return schedules.size - point
    }

    /**
     * Compute how many [TextView] can be put in the [schedulesView] ViewGroup.
     */
    private fun getTextViewCount(parent: ViewGroup, contentView: ViewGroup): Int {
        // A fixed noon time gives a time string whose width does not depend on the current clock.
        val reference = Calendar.getInstance()
            .apply {
                set(Calendar.HOUR_OF_DAY, 12)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            .time

        // Calculate the generic size of a schedule view
        val dummyView = layoutInflater.inflate(
            R.layout.card_schedules_item,
            parent,
            false
        ) as ScheduleView
        // A slot with a 60-minute subtitle is taken as the typical slot width.
        val dummyViewWidth = measureScheduleWidth(
            date = reference,
            description = FormatUtils.formatDeparture(context, 60),
            dummyView = dummyView
        )

        // The "last" label is measured separately, because the final slot may show it instead of
        // minutes.
        val lastScheduleWidth = measureScheduleWidth(
            date = reference,
            description = context.getString(R.string.ic_schedules_last),
            dummyView,
        )

        // Here parent is schedulesView, used only to inflate the dummy; the width comes from
        // contentView, the card's parent.
        val horizontalMargins = contentView.paddingLeft + contentView.paddingRight

        val schedulesViewWidth = contentView.measuredWidth - horizontalMargins

        // Example: 1000 px available, last 150, typical 200 gives 850/200 = 4; with 2 px dividers
        // 4*200+150+8 = 958 fits, so 5 is returned.
        val textViewCount = (schedulesViewWidth - lastScheduleWidth) / dummyViewWidth

        val requiredWidth = dummyViewWidth * textViewCount +
                lastScheduleWidth +
                getDividerWidth() * textViewCount

        return textViewCount +
                if (requiredWidth <= schedulesViewWidth) 1 else 0
    }

    /**
     * Reads the theme's vertical divider and returns 0 when it has no drawable.
     */
    private fun getDividerWidth(): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.dividerVertical, typedValue, true)

        val resourceId = typedValue.resourceId
        return ContextCompat.getDrawable(context, resourceId)?.intrinsicWidth ?: 0
    }

    private fun measureScheduleWidth(date: Date, description: String, dummyView: ScheduleView): Int {
        val departureTime = timeFormat.format(date)
        dummyView.setTitle(FormatUtils.formatTimeAmPm(context, departureTime))
        dummyView.setSubtitle(description, useRealtimeSchedules)
        // UNSPECIFIED lets the dummy report its natural width for the given texts.
        dummyView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return dummyView.measuredWidth
    }

    // // Binding // ///////////////////////////////////////////////////////////////////////////////

    private fun populateSchedules(schedules: List<Schedule>) {
        Timber.d("populateSchedules $schedules")
        // Two cursors: one over schedules and one over slots. A past departure goes to
        // previousSchedule without using up a slot.
        var nextSchedulePoint = 0
        var viewPoint = 0

        // Hidden on every bind and shown again only when a past departure is met; with several,
        // the last one bound stays shown.
        previousSchedule.isGone = true
        timeTableView.setSchedules(schedules)

        val now = CalendarUtils.nowTruncateToMinute()

        val lastDayTripIndex = findLastDayTripSchedule(schedules)
        // True only when a trip today exists, its index is greater than the slot count so it would
        // not otherwise appear, the list's final schedule is not today, and that trip leaves
        // within 24 hours. Example: 4 slots, last trip today at index 10, final schedule tomorrow
        // gives true.
        val lastScheduleOption = shouldShowLastServiceSchedule(
            schedules = schedules,
            scheduleViews = scheduleViews,
            lastDayTripIndex = lastDayTripIndex,
            now = now
        )

        while (nextSchedulePoint < schedules.size && viewPoint < scheduleViews.size) {
            // When the option holds, the final slot shows the day's last trip labelled "last"
            // instead of the next departure in order.
            val relativeToEndIndex = viewPoint == scheduleViews.size - 1
            val skipCondensedSchedule = lastScheduleOption && relativeToEndIndex
            val index = if (skipCondensedSchedule) {
                lastDayTripIndex
            } else {
                nextSchedulePoint
            }
            val schedule = schedules[index]
            val departureTime = schedule.getDepartureWithRealTime()

            // The real-time departure decides whether a schedule is already past.
            val scheduleView = if (departureTime.before(now)) {
                previousSchedule.apply { isVisible = true }
            } else {
                scheduleViews[viewPoint++]
            }

            scheduleView.setSchedule(schedule)
            scheduleView.setTitle(FormatUtils.formatTimeAmPm(context, timeFormat.format(departureTime)))
            scheduleView.setTitleColor(textPrimaryColor)
            scheduleView.setSubtitleColor(textSecondaryColor)

            if (schedule.destination != null) {
                val terminus = terminusHelper.getTerminusLetter(schedule.destination)
                scheduleView.setHeadsign(terminus)
            } else scheduleView.setHeadsign(null)

            if (skipCondensedSchedule) {
                scheduleView.setSubtitle(getString(R.string.ic_schedules_last))
            } else {
                // Minutes are truncated: 30.5 minutes shows as 30. Above 60 there is no subtitle,
                // and a negative value shows the "previous" label.
                val delta = departureTime.time - now.time
                val minutes = TimeUnit.MILLISECONDS.toMinutes(delta).toInt()
                if (minutes > 60) {
                    scheduleView.setSubtitle(null)
                } else if (minutes < 0) {
                    scheduleView.setSubtitle(getString(R.string.ui_previous))
                } else {
                    scheduleView.setSubtitle(FormatUtils.formatDeparture(context, minutes.toLong()))
                }
            }

            // Also advanced after the condensed final slot; the loop ends then anyway, since every
            // slot is used.
            nextSchedulePoint++
        }

        schedulesView.minimumWidth = 0

        // The legend is rebuilt on each bind from every destination letter the helper holds.
        headsignsView.removeAllViews()
        when {
            terminusHelper.isEmpty() -> headsignsView.isGone = true
            else -> {
                headsignsView.isVisible = true
                for ((key, value) in terminusHelper.getTerminus()) {
                    val headsignView = layoutInflater.inflate(
                        R.layout.card_schedule_headsign,
                        headsignsView,
                        false
                    ) as TextView

                    headsignView.setTextColor(textPrimaryColor)
                    headsignView.text =
                        FormatUtils.formatDirection(value, key)

                    headsignsView.addView(headsignView)
                }
            }
        }

        // Clears the loading state on every slot once binding is done.
        scheduleViews.forEach { it.setLoading(false) }
    }

    private fun shouldShowLastServiceSchedule(
        schedules: List<Schedule>,
        scheduleViews: MutableList<ScheduleView>,
        lastDayTripIndex: Int,
        now: Date
    ) = schedules.size
        .takeIf { size ->
            val lastSchedule = schedules[size - 1]
            // schedules[size - 1] needs a non-empty list, which bindSchedules checks before
            // calling populateSchedules.
            lastDayTripIndex >= 0 && lastDayTripIndex > scheduleViews.size
                    && !lastSchedule.isToday()
                    && schedules[lastDayTripIndex].departure.time - now.time < TimeUnit.DAYS.toMillis(
                1
            )
        }
        .let { it != null }

    /**
     * Scans from the end and returns the highest index whose schedule is today, or -1 if none is.
     */
    private fun findLastDayTripSchedule(schedules: List<Schedule>): Int {
        for (i in schedules.size - 1 downTo 0) {
            if (schedules[i].isToday()) return i
        }
        return -1
    }

    fun bindError(e: Throwable) {
        Timber.e(e, "Error ${e.message}")
        // Running out of service gets its own empty-service message; every other error is shown as
        // a network message.
        if (e is NoMoreServiceError)
            showMessage(R.string.ui_route_error_noUpcomingDepartures, R.drawable.ic_empty_service)
        else
            showMessage(ErrorUtils.getNetworkErrorMessage(e))
    }

    /**
     * Real-time failures go to a snackbar, so the card keeps the schedules it already shows.
     */
    fun bindRealtimeError(e: Throwable) {
        Timber.e(e, "bindRealtimeError ${e.message}")
        showSnackMessage(ErrorUtils.getRealtimeErrorMessage(context, e))
    }

    /**
     * Does nothing while schedules is null. Whenever the first real-time departure differs from
     * date, it becomes the new date through setDate, and the title is redrawn. An empty list shows
     * the empty message instead of slots.
     */
    private fun bindSchedules() {
        Timber.d("bindSchedules $schedules")
        val schedules = schedules ?: return
        if (schedules.isNotEmpty()) {
            schedules[0].getDepartureWithRealTime().let {
                if (it != date) {
                    setDate(it)
                    bindTitle()
                }
            }
            populateSchedules(schedules)
            showContent()
        } else {
            showMessage(R.string.ui_schedules_empty)
        }
    }
}
