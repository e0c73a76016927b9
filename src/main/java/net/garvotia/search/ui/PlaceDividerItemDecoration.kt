/*
 * Draws an inset divider drawable under each laid-out row except the last, and reserves room for
 * it under every row. getItemOffsets adds the divider's height as bottom space, and onDraw paints
 * the divider into that space, just below the child's bottom margin, across the list's padded
 * width.
 */
package net.garvotia.search.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.R

/**
 * Draws an inset divider between two rows of the place list, none after the last one.
 */
class PlaceDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * The !! throws at construction if the drawable resource cannot be loaded.
     */
    private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.list_divider_inset)!!

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        // Iterates only attached children, stopping one short so that the last laid-out child gets
        // no divider.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            // Starts below the bottom margin so the divider lies in the offset reserved by
            // getItemOffsets.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every row, the last included, gets a bottom gap exactly as tall as the divider.
        outRect.set(0, 0, 0, divider.intrinsicHeight)
    }
}
