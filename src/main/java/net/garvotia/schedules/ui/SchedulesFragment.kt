/*
 * Shows an endlessly scrolling list of one stop's schedules, one adapter entry per day, starting
 * at the date passed to create. create packs the stop and the date's milliseconds into the
 * arguments, and onCreate reads them back. onActivityCreated builds the adapter and a loading
 * footer, then loads the first day. Each onScrollEnd moves date forward one day and loads it, and
 * isLoading lets only one load run at a time. Tapping a schedule opens a reminder dialog.
 */
package net.garvotia.schedules.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import com.google.android.material.snackbar.Snackbar
import java.util.Date
import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.StickyListFragment
import net.garvotia.reminders.ui.ScheduleReminderDialogFragment
import net.garvotia.schedules.data.model.DaySchedules
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.domain.SchedulesProxy
import net.garvotia.stops.data.model.Stop
import timber.log.Timber

class SchedulesFragment : StickyListFragment() {

    /**
     * Last day requested. onScrollEnd advances it, and the error Snackbar's retry reloads this
     * value.
     */
    private lateinit var date: Date

    private lateinit var stop: Stop

    private var adapter: SchedulesArrayAdapter? = null

    /**
     * Set before each load and cleared in both callbacks. While it is true, onScrollEnd does
     * nothing.
     */
    private var isLoading: Boolean = false

    private val schedulesProxy = SchedulesProxy()

    private val onScheduleClickListener = object : TimeTableView.OnScheduleClickListener {
        override fun onScheduleClick(schedule: Schedule) {
            ScheduleReminderDialogFragment
                .create(stop, schedule)
                .show(childFragmentManager, "ScheduleReminderDialogFragment")
        }
    }

    private val onNextScheduleOffsetListener = object : SchedulesArrayAdapter.OnNextScheduleOffsetListener {
        override fun onNextScheduleOffset(offset: Int) {
            // Runs later from the view's message queue, not inside the adapter's callback. Placing
            // item 0 with its top at -offset scrolls the list up by offset pixels.
            listView.post {
                listView.setSelectionFromTop(0, -offset)
            }
        }
    }

    companion object {
        private const val STOP = "SchedulesFragment.STOP"
        private const val DATE = "SchedulesFragment.DATE"

        fun create(stop: Stop, date: Date) = SchedulesFragment().apply {
            // Stored as epoch milliseconds and rebuilt with Date(getLong(DATE)) in onCreate.
            arguments = bundleOf(
                STOP to stop,
                DATE to date.time,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().apply {
            // Throws if the arguments carry no stop.
            stop = requireNotNull(getParcelable(STOP))
            date = Date(getLong(DATE))
        }

        Timber.d("onCreate ${stop.routeLetter} ${stop.directionCode} ${stop.stopCode} $date")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val currentPalette = RouteColorPalette.of(requireContext(), stop.backColor)
        val adapter = SchedulesArrayAdapter(
            requireContext(),
            currentPalette.surfaceContainerLowest,
            mutableListOf()
        )
        adapter.setOnScheduleClickListener(onScheduleClickListener)
        adapter.setOnNextScheduleOffsetListener(onNextScheduleOffsetListener)
        this.adapter = adapter

        listAdapter = adapter
        // Hides the list until the first day returns. Both the success and error paths show it
        // again.
        setListShownNoAnimation(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listView.overScrollMode = View.OVER_SCROLL_NEVER
        }

        val footerLoader: View =
            LayoutInflater.from(activity).inflate(R.layout.list_infinite_footer, null, false)
        // The footer is not selectable and is counted in listView.count. The empty-day check in
        // loadSchedules subtracts one for it.
        listView.addFooterView(footerLoader, null, false)

        loadSchedules(date)
    }

    override fun onScrollEnd() {
        Timber.d("onScrollEnd $date $isLoading")
        super.onScrollEnd()
        if (isLoading) {
            return
        }
        // Advancing before loading makes each scroll end fetch the day after the last one
        // requested.
        date = CalendarUtils.addDay(date, 1)
        loadSchedules(date)
    }

    private fun loadSchedules(date: Date) {
        Timber.d("loadSchedules $date")
        isLoading = true

        execute(block = {
            schedulesProxy.getSchedules(
                requireContext(),
                date,
                stop.routeId,
                stop.directionCode,
                stop.stopId
            )
        }, onSuccess = { schedules ->
            Timber.v("loaded ${schedules.size} schedules for $date.")
            adapter!!.add(DaySchedules(date, schedules))
            setListShownNoAnimation(true)
            isLoading = false

            // Load schedules of the next day if this one is empty
            if (schedules.isEmpty() && listView.lastVisiblePosition - listView.firstVisiblePosition + 1 >= listView.count - 1) {
                // If every row fits on screen, no further scroll event will come, so the next day
                // is loaded now. Example: two day rows plus the footer gives count 3. With all
                // three visible, 3 >= 2 holds. isLoading was cleared just above, or onScrollEnd
                // would return at once.
                onScrollEnd()
            }
        }, onError = { exception ->
            Timber.e(exception, "loadSchedules ${exception.message}")
            val errorString = getString(ErrorUtils.getNetworkErrorMessage(exception))
            if (adapter!!.isEmpty) {
                // Nothing has loaded yet, so the error replaces the list as its empty text.
                setListShownNoAnimation(true)
                setEmptyText(errorString)
            } else if (view != null) {
                // Days are already shown, so the error appears as a Snackbar. Refresh retries the
                // fragment's current date, which is the day that failed.
                Snackbar.make(requireView(), errorString, Snackbar.LENGTH_LONG)
                    .setAction(R.string.ui_refresh) { loadSchedules(this.date) }.show()
            }
            isLoading = false
        })
    }
}
