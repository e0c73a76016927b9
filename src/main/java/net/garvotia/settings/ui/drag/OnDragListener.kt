/*
 * Lets a list row start a drag and reports when it ends.
 */
package net.garvotia.settings.ui.drag

import androidx.recyclerview.widget.RecyclerView

interface OnDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)

    fun onStopDrag()
}
