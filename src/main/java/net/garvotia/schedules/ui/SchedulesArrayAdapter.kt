/*
 * Adapts a list of day schedules for a sticky-header list. Each row is a TimeTableView showing one
 * day's schedules, and that row's day supplies both its header text and its header id. Rows are
 * tinted with the route color and share one schedule click listener. The first time today's row is
 * bound, the adapter reports that row's next-schedule offset to an optional listener.
 */
package net.garvotia.schedules.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.ColorInt
import java.util.Calendar
import net.garvotia.R
import net.garvotia.schedules.data.model.DaySchedules
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class SchedulesArrayAdapter(
    context: Context,
    @field:ColorInt private val tint: Int,
    objects: List<DaySchedules>,
) : ArrayAdapter<DaySchedules>(context, 0, objects), StickyListHeadersAdapter {

    private val layoutInflater: LayoutInflater
    private var onScheduleClickListener: TimeTableView.OnScheduleClickListener? = null

    private var onNextScheduleOffsetListener: OnNextScheduleOffsetListener? = null
    /**
     * Set once today's offset has been reported, so rebinding that row while scrolling does not
     * report it again.
     */
    private var nextSchedulePositionSend = false

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        val item: DaySchedules? = getItem(i)
        var listItem = view as TimeTableView?
        if (listItem == null) {
            // Color, empty text and click listener are applied only when a row is first inflated,
            // so a listener set after rows exist does not reach rows that are recycled.
            listItem = layoutInflater.inflate(R.layout.list_item_schedule, parent, false) as TimeTableView
            listItem.emptyText = context.getString(R.string.ui_stop_empty, "").trim()
            listItem.setRouteColor(tint)
            listItem.setOnScheduleClickListener(onScheduleClickListener)
        }
        item!!.let { daySchedules ->
            listItem!!.setSchedules(daySchedules.schedules)

            // The offset is reported only when a listener is present; if none is set yet, the flag
            // stays false and a later binding of today's row can still report it.
            if (!nextSchedulePositionSend && DateUtils.isToday(daySchedules.day.time)) {
                if (onNextScheduleOffsetListener != null) {
                    val y = listItem.nextScheduleOffset
                    onNextScheduleOffsetListener!!.onNextScheduleOffset(y)
                    nextSchedulePositionSend = true
                }
            }
        }
        return listItem!!
    }

    override fun getHeaderView(i: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        val item = getItem(i)
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_header_translucent, parent, false)
        }
        val date = item!!.day.time
        val headerText = DateUtils.formatDateTime(
            context, date,
            DateUtils.FORMAT_SHOW_WEEKDAY or
                    DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_SHOW_DATE
        )
        (convertView as TextView).text = headerText

        return convertView
    }

    /**
     * Rows with equal ids share one sticky header; the id is the day of the year, so February 1
     * gives 32.
     */
    override fun getHeaderId(i: Int): Long {
        val item = getItem(i)
        val calendar = Calendar.getInstance()
        calendar.time = item!!.day
        return calendar[Calendar.DAY_OF_YEAR].toLong()
    }

    /**
     * Rows are not selectable as list items; taps reach the schedule click listener given to each
     * TimeTableView instead.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    fun setOnScheduleClickListener(onScheduleClickListener: TimeTableView.OnScheduleClickListener?) {
        this.onScheduleClickListener = onScheduleClickListener
    }

    fun setOnNextScheduleOffsetListener(onNextScheduleOffsetListener: OnNextScheduleOffsetListener?) {
        this.onNextScheduleOffsetListener = onNextScheduleOffsetListener
    }

    interface OnNextScheduleOffsetListener {
        fun onNextScheduleOffset(y: Int)
    }
}
