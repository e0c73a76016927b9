/*
 * Lets the rows of GroupAdapter be dragged only vertically and never swiped. Each step of a drag
 * moves the item in the adapter, and the end of the drag is reported through the adapter to its
 * OnDragListener.
 */
package net.garvotia.settings.ui.drag

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.settings.ui.GroupAdapter

/**
 * Moves rows up and down while dragged from their handle; long press is left to selection.
 */
class SimpleItemTouchHelperCallback(private val adapter: GroupAdapter) : ItemTouchHelper.Callback() {

    /**
     * With long-press dragging off, a drag begins only when it is started explicitly for a holder.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    /**
     * Only up and down drags are allowed, and no swipe direction is given.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Moves one step at a time; returning true tells the helper the move was applied.
        adapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    /**
     * ItemTouchHelper calls clearView when the drag or its settle animation ends.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.onDragStopped()
    }
}
