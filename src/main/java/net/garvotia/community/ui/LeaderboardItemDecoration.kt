/*
 * Draws dividers under ranked leaderboard rows and adds spacing below an unranked current-user
 * row. Both overrides look up each row through LeaderboardAdapter.getItemAtPosition. The
 * RecyclerView must therefore hold that adapter, or the casts fail. Rows with no matching item get
 * neither a divider nor spacing.
 */
package net.garvotia.community.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.R

class LeaderboardItemDecoration(
    context: Context,
    private val headerSpacing: Int,
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.list_divider)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVertical(c, parent)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter as LeaderboardAdapter
        // A view being removed can report position -1. The lookup then returns null, and no offset
        // is added.
        val item = adapter.getItemAtPosition(parent.getChildViewHolder(view).adapterPosition)

        // Only a row with no rank and me set to true gets headerSpacing below it.
        if (item?.rank == null && item?.me == true) {
            outRect.bottom = headerSpacing
        }
    }

    private fun drawVertical(canvas: Canvas, view: RecyclerView) {
        val divider = divider ?: return
        // The divider starts at x = 0, ignoring left padding, but stops at the right padding.
        val left = 0
        val right = view.width - view.paddingRight

        val adapter = view.adapter as LeaderboardAdapter
        val childCount = view.childCount
        // Stopping one short of childCount keeps a divider from being drawn under the last visible
        // child.
        for (i in 0 until childCount - 1) {
            val child: View = view.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider sits just below the child's bottom margin, and its height is the
            // drawable's intrinsic height.
            val top: Int = child.bottom + params.bottomMargin
            val bottom: Int = top + divider.intrinsicHeight

            val position = view.getChildAdapterPosition(child)
            val item = adapter.getItemAtPosition(position)
            if (item?.rank != null) {
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
    }

}
