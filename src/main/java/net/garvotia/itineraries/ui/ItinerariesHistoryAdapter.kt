/*
 * Feeds a RecyclerView with a flat list of mixed rows: an optional places row at index 0, then a
 * header, then one row per itinerary history entry. set, add, setPlaces and clear edit the shared
 * objects list and then refresh the whole view. getItemViewType picks each row's view type from
 * the class of its entry. The places row holds a nested horizontal list backed by
 * ItinerariesPlacesAdapter, and taps on places and on history rows are passed to the Callback.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.HeaderableRecyclerViewAdapter
import net.garvotia.core.ui.HorizontalSpaceItemDecoration
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.data.model.ItineraryHistory
import net.garvotia.itineraries.data.model.ItineraryPlaces

class ItinerariesHistoryAdapter(
    val context: Context,
    private val callback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderableRecyclerViewAdapter {

    /**
     * Place taps arrive from the nested adapter, and history taps and long taps arrive from
     * ItemViewHolder. The long-tap Boolean is returned to Android unchanged, so true marks the
     * long click as consumed.
     */
    interface Callback {
        fun onItineraryPlaceClick(equipment: Equipment)
        fun onItineraryHistoryItemClick(history: ItineraryHistory)
        fun onItineraryHistoryItemLongClick(
            view: View,
            history: ItineraryHistory
        ): Boolean
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds ItineraryPlaces, HeaderItem and ItineraryHistory objects in display order. Any other
     * class makes getItemViewType throw.
     */
    private val objects: MutableList<Any> = mutableListOf()
    /**
     * One pool is shared by the nested list of every places holder, so place item views can be
     * reused across them.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    init {
        // getItemId returns the position, so an id names a slot in the list, not a particular
        // entry.
        setHasStableIds(true)
    }

    fun clear() {
        objects.clear()
        notifyDataSetChanged()
    }

    fun set(items: Collection<ItineraryHistory>) {
        // This also drops any places row, so setPlaces must run again after set to show it. Empty
        // input leaves the list empty, without even a header.
        objects.clear()
        if (items.isNotEmpty()) {
            objects.add(HeaderItem())
            objects.addAll(items)
        }
        notifyDataSetChanged()
    }

    fun add(itineraryHistory: ItineraryHistory) {
        // The header is added only when the list is fully empty. If the list holds just a places
        // row, the new entry follows it with no header.
        if (objects.isEmpty()) {
            objects.add(HeaderItem())
        }
        objects.add(itineraryHistory)
        notifyDataSetChanged()
    }

    // The places row always sits at the top of the list
    fun setPlaces(items: Collection<Equipment>) {
        if (items.isNotEmpty()) {
            // Replaces an existing places row rather than adding a second one.
            if (objects.getOrNull(0) is ItineraryPlaces) {
                objects[0] = ItineraryPlaces(items)
            } else {
                objects.add(0, ItineraryPlaces(items))
            }
        } else if (objects.getOrNull(0) is ItineraryPlaces) {
            objects.removeAt(0)
        }
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = itemCount == 0

    override fun isHeader(position: Int): Boolean {
        return getItemViewType(position) == TYPE_HEADER
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int = objects.size

    /**
     * An entry of any other class throws here.
     */
    override fun getItemViewType(position: Int): Int = when (objects[position]) {
        is ItineraryHistory -> TYPE_ITEM
        is ItineraryPlaces -> TYPE_PLACES
        is HeaderItem -> TYPE_HEADER
        else -> throw IllegalStateException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        TYPE_HEADER -> newHeaderViewHolder(parent)
        TYPE_PLACES -> newPlacesViewHolder(parent)
        else -> newViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is ItemViewHolder -> bindItem(holder, position)
        is ItineraryPlacesViewHolder -> bindPlaces(holder, position)
        is HeaderViewHolder -> bindHeader(holder)
        else -> throw IllegalStateException("Holder not supported")
    }

    private fun bindPlaces(holder: ItineraryPlacesViewHolder, position: Int) {
        val places = objects[position] as ItineraryPlaces

        // A new nested adapter is built on every bind, so the places list shows the entry's
        // current items. Its clicks go straight to callback.onItineraryPlaceClick.
        val adapter = ItinerariesPlacesAdapter(context, callback::onItineraryPlaceClick)
        adapter.setItems(places.places)
        holder.recyclerView.adapter = adapter
    }

    private fun bindHeader(holder: HeaderViewHolder) {
        holder.itemView.let {
            it as TextView
            it.setText(R.string.ui_itineraries_history)
        }
    }

    private fun bindItem(holder: ItemViewHolder, position: Int) {
        val itineraryHistory = objects[position] as ItineraryHistory
        val from = itineraryHistory.from
        // The label falls back to the address, and the !! throws if both are null. Example: with
        // label null and address "Main St", the label reads "Main St" and the address line stays
        // hidden because it equals the label.
        val fromLabel: String = from.label ?: from.address!!
        holder.fromLabel.text = fromLabel
        // Both branches set visibility because a recycled holder keeps whatever the previous row
        // set.
        if ((from.address != null) && (from.address != fromLabel)) {
            holder.fromAddress.text = "• " + from.address
            holder.fromAddress.visibility = View.VISIBLE
        } else {
            holder.fromAddress.visibility = View.GONE
        }

        val to = itineraryHistory.to
        val toLabel: String = to.label ?: to.address!!
        // Only the destination label is passed through FormatUtils.formatDirection. The address
        // check below still compares against the raw label.
        holder.toLabel.text = FormatUtils.formatDirection(toLabel)
        if ((to.address != null) && (to.address != toLabel)) {
            holder.toAddress.text = "• " + to.address
            holder.toAddress.visibility = View.VISIBLE
        } else {
            holder.toAddress.visibility = View.GONE
        }
    }

    private fun newViewHolder(group: ViewGroup): ItemViewHolder {
        val view: View = layoutInflater.inflate(R.layout.list_item_itinerary_history, group, false)
        return ItemViewHolder(view, this)
    }

    private fun newPlacesViewHolder(group: ViewGroup): ItineraryPlacesViewHolder {
        val view: View = layoutInflater.inflate(R.layout.list_item_itinerary_places, group, false)
        return ItineraryPlacesViewHolder(view, viewPool)
    }

    private fun newHeaderViewHolder(group: ViewGroup): HeaderViewHolder {
        val view: View = layoutInflater.inflate(R.layout.list_item_header, group, false)
        return HeaderViewHolder(view)
    }

    class ItineraryPlacesViewHolder(
        itemView: View,
        viewPool: RecyclerView.RecycledViewPool
    ) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.itineraryPlacesView)

        init {
            // This runs once per holder, so the pool and the gap decoration are not added again on
            // each bind.
            recyclerView.setRecycledViewPool(viewPool)
            val gap = itemView.context.resources.getDimensionPixelSize(R.dimen.default_gap)
            recyclerView.addItemDecoration(HorizontalSpaceItemDecoration(gap))
        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class ItemViewHolder(
        itemView: View,
        private val adapter: ItinerariesHistoryAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val fromLabel: TextView = itemView.findViewById(R.id.fromLabel)
        val fromAddress: TextView = itemView.findViewById(R.id.fromAddress)
        val toLabel: TextView = itemView.findViewById(R.id.toLabel)
        val toAddress: TextView = itemView.findViewById(R.id.toAddress)

        init {
            // Only item rows get these listeners, and the handlers cast the entry at the clicked
            // position to ItineraryHistory.
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(view: View) {
            // absoluteAdapterPosition is -1 while the holder is detached or pending layout, so the
            // click is ignored then.
            val position = absoluteAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val itineraryHistory = adapter.objects[position] as ItineraryHistory

            adapter.callback.onItineraryHistoryItemClick(itineraryHistory)
        }

        override fun onLongClick(view: View): Boolean {
            val position = absoluteAdapterPosition
            if (position == RecyclerView.NO_POSITION) return false
            val itineraryHistory = adapter.objects[position] as ItineraryHistory

            return adapter.callback.onItineraryHistoryItemLongClick(view, itineraryHistory)
        }

    }

    /**
     * A marker with no state: its class alone tells getItemViewType that the row is the header.
     */
    private class HeaderItem

    companion object {
        /**
         * The values only need to be distinct. TYPE_ITEM is also the fallback case in
         * onCreateViewHolder.
         */
        private const val TYPE_HEADER = 2
        private const val TYPE_PLACES = 1
        private const val TYPE_ITEM = 0
    }
}
