/*
 * Holds the groups for a RecyclerView and keeps a checked state per position. The rows bind the
 * name and show the check through the activated state. Touching a row's handle asks OnDragListener
 * to start a drag. The touch helper then calls moveItem at each step and onDragStopped at the end.
 * Clicks go to ClickableViewHolder.OnClickListener. Selection is tracked by position, so
 * switchItems and moveItem do not carry it with the groups.
 */
package net.garvotia.settings.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.R
import net.garvotia.settings.data.model.Group
import net.garvotia.settings.ui.drag.OnDragListener

/**
 * Groups in their order, reordered by dragging their handle, with a multiple selection.
 */
class GroupAdapter(
    context: Context,
    private val onDragListener: OnDragListener,
    private val onClickListener: ClickableViewHolder.OnClickListener,
) : RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private val items = ArrayList<Group>()

    /**
     * Positions toggled at least once; unchecked ones stay with false.
     */
    val selectedPositions = SparseBooleanArray()

    /**
     * Throws NoSuchElementException when nothing is checked, so callers must check hasItemChecked
     * first. SparseBooleanArray keeps its keys in ascending order, so this is the lowest checked
     * position.
     */
    val firstCheckedPosition: Int
        get() = checkedPositions().first()

    /**
     * Keeps only the entries still true, because unchecked positions remain in the array as false.
     */
    private fun checkedPositions() =
        (0 until selectedPositions.size())
            .filter { selectedPositions.valueAt(it) }
            .map { selectedPositions.keyAt(it) }

    fun hasItemChecked(): Boolean = checkedPositions().isNotEmpty()

    fun hasMultipleItemsChecked(): Boolean = checkedPositions().size > 1

    fun toggleItemCheck(position: Int) {
        // get() returns false for a missing key, so the first toggle of a position checks it.
        selectedPositions.put(position, !selectedPositions.get(position))
        notifyItemChanged(position)
    }

    fun clearSelection() {
        selectedPositions.clear()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun switchItems(groups: List<Group>) {
        items.clear()
        items.addAll(groups)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Group = items[position]

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Removes and reinserts: moving 0 to 2 in [A, B, C] gives [B, C, A].
        items.add(toPosition, items.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    fun onDragStopped() {
        onDragListener.onStopDrag()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(layoutInflater.inflate(R.layout.list_item_group, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameView.text = items[position].name
        // The activated state lets the row's background show the check.
        holder.itemView.isActivated = selectedPositions.get(position)
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class ViewHolder(itemView: View) : ClickableViewHolder(itemView, onClickListener) {
        val nameView: TextView = itemView.findViewById(android.R.id.text1)

        init {
            // The drag starts on touch-down on the handle; returning false leaves the event to the
            // views' normal handling.
            itemView.findViewById<View>(R.id.handle).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    onDragListener.onStartDrag(this)
                }
                false
            }
        }
    }
}
