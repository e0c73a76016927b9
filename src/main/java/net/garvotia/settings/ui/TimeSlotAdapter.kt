/*
 * Displays a list of time slots in a RecyclerView, one row per slot with its formatted time, its
 * day mask and a delete control. setItems diffs each new list against the held copy, matching rows
 * by id and comparing day mask and minute of day, so only changed rows rebind. The enabled flag,
 * combined with the current clock, decides whether a row shows its active marker. Row taps and
 * delete taps go to the Callback supplied at construction.
 */
package net.garvotia.settings.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Calendar
import net.garvotia.R
import net.garvotia.settings.data.model.TimeSlot

class TimeSlotAdapter(
    private val layoutInflater: LayoutInflater,
    private val callback: Callback,
) : RecyclerView.Adapter<TimeSlotAdapter.ViewHolder>() {

    private val items: ArrayList<TimeSlot> = arrayListOf()
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    private var areTimeSlotEnabled: Boolean = false
    /**
     * One scratch calendar is shared by every bind, which overwrites only hour and minute, so its
     * date stays at the adapter's creation.
     */
    private val calendar = Calendar.getInstance().apply {
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    init {
        // Row ids come from TimeSlot.id in getItemId, so ids must be unique within the list.
        setHasStableIds(true)
    }

    class DiffUtilCallback(
        private val oldItems: List<TimeSlot>,
        private val newItems: List<TimeSlot>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].id == newItems[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].dayMask == newItems[newItemPosition].dayMask
                && oldItems[oldItemPosition].minuteOfDay == newItems[newItemPosition].minuteOfDay
        }

    }

    fun setItems(newItems: List<TimeSlot>) {
        // The diff has to run before the list is replaced, because the callback holds `items`
        // itself as the old list and clearing it first would make the old list empty.
        val result = DiffUtil.calculateDiff(DiffUtilCallback(items, newItems))
        items.clear()
        items.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    fun setTimeSlotEnabled(areTimeSlotEnabled: Boolean) {
        this.areTimeSlotEnabled = areTimeSlotEnabled
        // A full refresh is used because the flag affects the active marker on every row.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            layoutInflater.inflate(R.layout.list_item_commute_time, parent, false)
        return ViewHolder(itemView, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // For example, minuteOfDay 545 gives hour 9 and minute 5.
        val hour = item.minuteOfDay / 60
        val minute = item.minuteOfDay % 60

        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)

        holder.timeView.text = timeFormat.format(calendar.time)
        holder.daysView.setDayMask(item.dayMask)

        holder.menuDeleteView.setOnClickListener {
            callback.onDeleteClicked(item)
        }

        // The marker is only evaluated at bind time, so it does not change as the clock moves
        // until the row is bound again.
        holder.activeTimeslotView.visibility =
            if (areTimeSlotEnabled && isCurrent(item)) View.VISIBLE
            else View.GONE
    }

    private fun isCurrent(item: TimeSlot): Boolean {
        val now = Calendar.getInstance()
        // Calendar.DAY_OF_WEEK starts at 1, the slot expects a zero-based day
        return item.match(
            now.get(Calendar.DAY_OF_WEEK) - 1,
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
        )
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(
        itemView: View,
        private val adapter: TimeSlotAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val timeView: TextView = itemView.findViewById(android.R.id.text1)
        val daysView: WeekDayPickerView = itemView.findViewById(android.R.id.text2)
        val activeTimeslotView: View = itemView.findViewById(R.id.active_timeslot)
        val menuDeleteView: View = itemView.findViewById(R.id.menuDelete)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = absoluteAdapterPosition
            // The position is NO_POSITION when the row has been removed but the layout has not yet
            // caught up, and indexing `items` with it would fail.
            if (position == RecyclerView.NO_POSITION) return
            val callback = adapter.callback
            val item = adapter.items[position]
            callback.onItemClicked(item, position)
        }
    }

    interface Callback {
        fun onItemClicked(timeSlot: TimeSlot, position: Int)
        fun onDeleteClicked(timeSlot: TimeSlot)
    }
}
