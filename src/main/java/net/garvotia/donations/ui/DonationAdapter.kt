/*
 * Shows a list of donations in a RecyclerView, first as ten placeholder rows and then as real rows
 * once setDonations supplies the data. The isLoading flag drives the item count, the view type and
 * the binding together, so all three switch at the same moment. Each real row shows a name or an
 * anonymous label, a relative date and an icon chosen by SKU. After loading, addDonation appends
 * one more row.
 */
package net.garvotia.donations.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R
import net.garvotia.core.ui.ShadowLoadingDrawable
import net.garvotia.donations.data.model.Donation

class DonationAdapter(context: Context) : RecyclerView.Adapter<DonationAdapter.ViewHolder>() {

    private val layoutInflater by lazy { LayoutInflater.from(context) }
    private val objects = mutableListOf<Donation>()
    /**
     * Starts true, so the list shows placeholders until setDonations is called. Nothing here sets
     * it back to true.
     */
    private var isLoading = true

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(layoutInflater.inflate(R.layout.list_item_donation, parent, false))
    }

    /**
     * Placeholder rows and real rows get different view types, so RecyclerView pools the holders
     * of each state separately even though both inflate the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isLoading) 0 else 1
    }

    override fun getItemCount() = if (isLoading) 10 else objects.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (isLoading) {
            // The row position and the total count of ten are handed to ShadowLoadingDrawable. The
            // real-row branch calls setLoaded, so a holder reused from a placeholder leaves that
            // state.
            ShadowLoadingDrawable.setLoading(viewHolder, position, itemCount)
        } else {
            ShadowLoadingDrawable.setLoaded(viewHolder)

            val donation = objects[position]

            if (donation.displayName != null) {
                viewHolder.itemTitle.setText(donation.displayName)
            } else {
                viewHolder.itemTitle.setText(R.string.ui_donate_anonymous)
            }
            // The date is shown relative to now, such as some minutes or days ago, and is computed
            // from its epoch milliseconds.
            viewHolder.itemDate.text = DateUtils.getRelativeTimeSpanString(donation.date.time)

            viewHolder.itemIcon.setImageResource(donationIcon(donation.sku))
        }
    }

    /**
     * Unknown SKUs map to 0, which names no drawable, so the icon view is left without an image.
     */
    @DrawableRes
    private fun donationIcon(sku: String) = when (sku) {
        "donate.coffee.1" -> R.drawable.donate_coffee
        "donate.meal.1" -> R.drawable.donate_meal
        "donate.satmm.1" -> R.drawable.donate_suatmm
        "donate.beer.1" -> R.drawable.donate_beer
        "donate.mojito.1" -> R.drawable.donate_mojito
        "donate.candy.1" -> R.drawable.donate_candy
        "android.test.purchased" -> R.drawable.donate_debug
        else -> 0
    }

    fun setDonations(donations: List<Donation>) {
        objects.clear()
        objects.addAll(donations)
        isLoading = false
    }

    fun addDonation(donation: Donation) {
        objects.add(donation)
        // The new row is the last one, at objects.size - 1. For example, appending to a list of
        // four gives index 4.
        notifyItemInserted(objects.size - 1)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemIcon: ImageView = itemView.findViewById(R.id.itemIcon)
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var itemDate: TextView = itemView.findViewById(R.id.itemDate)
    }
}
