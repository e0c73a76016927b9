/*
 * A ListView adapter whose rows show an equipment name, an optional address line and a bookmark
 * toggle. Rows are inflated once in newView and later reused through a ViewHolder stored in the
 * view tag. Bookmark state is read from a set that setBookmarks replaces, and tapping a toggle
 * flips it on screen and reports the item to the callback.
 */
package net.garvotia.equipments.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Checkable
import android.widget.TextView

import java.util.HashSet

import net.garvotia.R
import net.garvotia.equipments.data.model.Equipment

import timber.log.Timber

class EquipmentPlaceArrayAdapter(
    context: Context,
    objects: List<Equipment>,
    private val callback: Callback
) : ArrayAdapter<Equipment>(
    context,
    0,
    objects
) {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Lookups depend on Equipment's equals and hashCode, so a bookmark matches only an item that
     * is equal to it.
     */
    private val bookmarked = HashSet<Equipment>()

    /**
     * Replaces the whole set rather than merging into it, so an empty collection clears every
     * toggle, then redraws all rows.
     */
    fun setBookmarks(items: Collection<Equipment>) {
        bookmarked.clear()
        bookmarked.addAll(items)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(parent)
        val place = getItem(position)!!
        // The cast assumes every reused convertView came from newView, which is where the tag is
        // set.
        val viewHolder = view.tag as ViewHolder
        bindPlace(viewHolder, place)
        return view
    }

    fun newView(parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.list_item_place, parent, false)
        val viewHolder = ViewHolder(
            view.findViewById(R.id.itemTitle),
            view.findViewById(R.id.itemDescription),
            view.findViewById(R.id.itemAction)
        )
        view.tag = viewHolder
        return view
    }

    private fun bindPlace(viewHolder: ViewHolder, place: Equipment) {
        Timber.v("bindPlace $place")

        val name = place.name
        val address = place.address

        viewHolder.itemTitle.text = name

        // TextUtils.isEmpty is true for both null and "". For name "Depot" with address "Depot",
        // the line is hidden rather than showing the same text twice.
        if (!TextUtils.isEmpty(address) && address != name) {
            viewHolder.itemDescription.text = address
            viewHolder.itemDescription.visibility = View.VISIBLE
        } else {
            viewHolder.itemDescription.text = null
            viewHolder.itemDescription.visibility = View.GONE
        }

        viewHolder.itemAction.apply {
            visibility = View.VISIBLE
            // Set on every bind because a reused row still holds the previous item's checked
            // state.
            isChecked = bookmarked.contains(place)
            setOnClickListener { view ->
                val checkable = view as Checkable
                // The view flips at once, but the bookmarked set is not changed here; it changes
                // only through setBookmarks.
                checkable.isChecked = !checkable.isChecked
                callback.onBookmarkToggleClick(place)
            }
        }
    }

    interface Callback {
        fun onBookmarkToggleClick(equipment: Equipment)
    }

    private class ViewHolder(
        val itemTitle: TextView,
        val itemDescription: TextView,
        val itemAction: CheckableImageView
    )
}
