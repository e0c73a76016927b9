/*
 * Feeds a RecyclerView with itinerary rows followed by a single footer row. It binds each row's
 * icon, duration, fare and start and end times, and reports row clicks through Callback. set
 * replaces the whole backing list and appends the footer only when there are itineraries, so an
 * empty result shows no rows at all. View types 0 and 1 decide which holder is created and bound.
 * Click handling reads the adapter's list at the holder's current position, so the list must match
 * what was last notified.
 */
package net.garvotia.itineraries.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.itineraries.data.model.Itinerary

class ItinerariesAdapter(
    val context: Context,
    private val callback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mixed list of Itinerary and FooterItem entries, whose order is the display order.
     */
    private val objects = mutableListOf<Any>()
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * One formatter is shared by all rows, and bindItem sets its currency before each use so a row
     * never keeps the previous row's currency.
     */
    private val decimalFormat = NumberFormat.getCurrencyInstance()

    init {
        setHasStableIds(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clear() {
        objects.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun set(items: Collection<Itinerary>) {
        objects.clear()

        // With no items the footer is not added either, so the count stays 0 and isEmpty is true.
        if (items.isNotEmpty()) {
            objects.addAll(items)
            objects += FooterItem()
        }

        notifyDataSetChanged()
    }

    val isEmpty
        get() = (objectCount == 0)

    override fun getItemCount() = objectCount

    private val objectCount
        get() = objects.size

    /**
     * Type 0 is an itinerary row and 1 is the footer, and onCreateViewHolder treats any other type
     * as an itinerary.
     */
    override fun getItemViewType(position: Int) =
        when (val obj = objects[position]) {
            is Itinerary -> 0
            is FooterItem -> 1
            else -> throw IllegalStateException()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            1 -> newFooterViewHolder(parent)
            else -> newViewHolder(parent)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is ItemViewHolder -> bindItem(holder, position)
        is FooterViewHolder -> Unit
        else -> throw IllegalStateException("Holder not supported")
    }

    private fun bindItem(holder: ItemViewHolder, position: Int) {
        val itinerary = objects[position] as Itinerary

        // Icône
        holder.itineraryItemView.setItinerary(itinerary)

        // Temps de trajet
        holder.timeView.text = FormatUtils.formatMinutesFromSec(context, itinerary.getDuration(TimeUnit.SECONDS))

        // Tarif
        holder.priceView.apply {
            // A missing fare, or a regular price of 0 cents or less, hides the price.
            val price = itinerary.fare
                ?.fareType?.regular
                ?.takeIf { it.cents > 0 }

            if (price == null) {
                // INVISIBLE rather than GONE keeps the space the price takes in the row.
                visibility = View.INVISIBLE
            } else {
                decimalFormat.apply {
                    currency = Currency.getInstance(price.currency.code)
                }

                // Cents become units here, e.g. 250 cents formats as 2.5 in the fare's currency.
                text = decimalFormat.format(price.cents / 100.0)
                visibility = View.VISIBLE
            }
        }

        // FORMAT_UTC renders the agency-offset timestamp as UTC wall time, so the device time zone
        // adds no further shift.
        val startTimeString = DateUtils.formatDateTime(
            context, itinerary.startTimeWithAgencyOffset,
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_UTC
        )
        val endTimeString = DateUtils.formatDateTime(
            context, itinerary.endTimeWithAgencyOffset,
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_UTC
        )

        holder.dateView.text = FormatUtils.formatWithArrow(startTimeString, endTimeString)
    }

    private fun newViewHolder(parent: ViewGroup): ItemViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_itinerary_view, parent, false)
        return ItemViewHolder(view, this)
    }

    private fun newFooterViewHolder(parent: ViewGroup): FooterViewHolder {
        val view = layoutInflater.inflate(R.layout.list_footer_powered_by_otp, parent, false)
        return FooterViewHolder(view)
    }

    override fun getItemId(position: Int) = position.toLong()

    private class FooterItem()

    private class ItemViewHolder(itemView: View, private val adapter: ItinerariesAdapter) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        override fun onClick(v: View) {
            val position = absoluteAdapterPosition
            // NO_POSITION is returned while the holder has no current position, for example after
            // removal, and the click is then ignored.
            if (position == RecyclerView.NO_POSITION) return
            val itinerary = adapter.objects[position] as Itinerary

            adapter.callback.onItineraryItemClick(itinerary)
        }


        val itineraryItemView = itemView.findViewById<ItineraryItemView>(R.id.itineraryView)
        val timeView = itemView.findViewById<TextView>(R.id.itineraryTime)
        val priceView = itemView.findViewById<TextView>(R.id.itineraryPrice)
        val dateView = itemView.findViewById<TextView>(R.id.itineraryDate)

        init {
            itemView.setOnClickListener(this)
        }
    }

    private class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface Callback {
        fun onItineraryItemClick(itinerary: Itinerary)
    }

}
