/*
 * Shows a list of Equipment entries, each as a tinted icon, a name and an optional address, and
 * reports a tap on an entry through the onItemClick function given at construction. setItems
 * replaces the whole list and refreshes the view. On a click, each row's holder reads its entry
 * back from the adapter's list by position.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R
import net.garvotia.equipments.data.model.Equipment

internal class ItinerariesPlacesAdapter(
    context: Context,
    private val onItemClick: (Equipment) -> Unit
) : RecyclerView.Adapter<ItinerariesPlacesAdapter.ViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * setItems fills this list by copying, so it is never the caller's collection itself.
     */
    private val items = mutableListOf<Equipment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_itinerary_place, parent, false)
        return ViewHolder(view, this)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val name = item.name
        val address = item.address
        holder.itemTitle.text = name
        // The address shows only when it is non-empty and differs from the name. Otherwise its
        // text is cleared and the view is GONE, so a recycled holder keeps no text from an earlier
        // row.
        if (!TextUtils.isEmpty(address) && address != name) {
            holder.itemDescription.text = address
            holder.itemDescription.visibility = View.VISIBLE
        } else {
            holder.itemDescription.text = null
            holder.itemDescription.visibility = View.GONE
        }

        // The icon's background tint is the color resource of the entry's type, resolved against
        // the row's own context.
        val color = ContextCompat.getColor(holder.itemView.context, item.type.colorRes)
        holder.itemIcon.setImageResource(item.type.iconContainedRes)
        holder.itemIcon.backgroundTintList = ColorStateList.valueOf(color)
    }

    fun setItems(items: Collection<Equipment>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    class ViewHolder(
        itemView: View,
        private val adapter: ItinerariesPlacesAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val itemIcon: ImageView = itemView.findViewById(R.id.itemIcon)
        val itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        val itemDescription: TextView = itemView.findViewById(R.id.itemDescription)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A click while the holder has no adapter position is ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            adapter.onItemClick(adapter.items[position])
        }
    }
}
