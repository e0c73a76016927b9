/*
 * Routes clicks and long clicks on a row to a listener, together with the row's adapter position.
 * A click is dropped when the row has no position.
 */
package net.garvotia.settings.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Passes clicks and long clicks on the row to [OnClickListener] with the row's position.
 */
open class ClickableViewHolder(itemView: View, private val onClickListener: OnClickListener) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    init {
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    override fun onClick(view: View) {
        // bindingAdapterPosition is NO_POSITION while the row is being removed or its adapter
        // update is still pending.
        val position = bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) {
            onClickListener.onClick(view, position)
        }
    }

    override fun onLongClick(view: View): Boolean {
        val position = bindingAdapterPosition
        // Without a position, false is returned, so the long press is not consumed.
        return position != RecyclerView.NO_POSITION && onClickListener.onLongClick(view, position)
    }

    interface OnClickListener {
        fun onClick(view: View, position: Int)

        fun onLongClick(view: View, position: Int): Boolean
    }
}
