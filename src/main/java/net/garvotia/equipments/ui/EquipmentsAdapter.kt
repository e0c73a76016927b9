/*
 * A RecyclerView adapter that lists equipment with its name and a type-colored icon. It reuses the
 * list_item_place row layout and hides that layout's description and routes views. The adapter
 * owns its item list, which setItems or clear replaces in full, and a row click looks up the item
 * at the holder's current position and passes it to onItemClick.
 */
package net.garvotia.equipments.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R
import net.garvotia.equipments.data.model.Equipment

class EquipmentsAdapter(
    context: Context,
    private val onItemClick: (equipment: Equipment) -> Unit
) : RecyclerView.Adapter<EquipmentsAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * setItems copies the entries into this list, so later changes to the caller's list do not
     * reach the adapter.
     */
    private val items = mutableListOf<Equipment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_place, parent, false)
        // The holder keeps the adapter so a click can reach items and onItemClick.
        return ViewHolder(view, this)
    }

    override fun getItemCount(): Int = items.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemTitle.text = item.name
        // The color is resolved through the row's own context, so it follows that view's theme.
        val tintColor = ContextCompat.getColor(holder.itemView.context, item.type.colorRes)
        holder.itemIcon.setImageResource(item.type.iconContainedRes)
        // Only the icon background is tinted; the icon image itself keeps its own colors.
        holder.itemIcon.backgroundTintList = ColorStateList.valueOf(tintColor)
    }

    /**
     * Every row is redrawn, because no diff is made between the old list and the new one.
     */
    fun setItems(equipments: List<Equipment>) {
        this.items.clear()
        this.items.addAll(equipments)
        notifyDataSetChanged()
    }

    fun clear() {
        this.items.clear()
        notifyDataSetChanged()
    }

    class ViewHolder(
        itemView: View,
        private val adapter: EquipmentsAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val itemIcon = itemView.findViewById<ImageView>(R.id.itemIcon)
        val itemTitle = itemView.findViewById<TextView>(R.id.itemTitle)
        /**
         * Description and routes are looked up only so they can be hidden.
         */
        val itemDescription = itemView.findViewById<View>(R.id.itemDescription)
        val itemRoutes = itemView.findViewById<View>(R.id.itemRoutes)

        init {
            itemView.setOnClickListener(this)
            // They are hidden once, when the holder is created; onBindViewHolder never shows them,
            // so they stay hidden when the holder is reused.
            itemDescription.visibility = View.GONE
            itemRoutes.visibility = View.GONE
        }

        override fun onClick(view: View) {
            // adapterPosition is NO_POSITION (-1) while a change is pending, so a click in that
            // window is ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // The item is read at click time rather than captured when the row was bound, so it
            // matches the list as it is now.
            adapter.onItemClick(adapter.items[position])
        }
    }
}
