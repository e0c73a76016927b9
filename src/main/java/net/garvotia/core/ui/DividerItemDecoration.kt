/*
 * Draws a divider drawable under list rows in a RecyclerView, skipping any gap next to a position
 * the optional adapter reports as a header. getItemOffsets reserves the divider's height below
 * every child, and onDraw paints the divider into that gap. The divider spans the parent's width
 * between its left and right padding.
 */
package net.garvotia.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R
import net.garvotia.core.domain.HeaderableRecyclerViewAdapter

class DividerItemDecoration @JvmOverloads constructor(
    context: Context,
    drawableRes: Int = R.drawable.list_divider_inset,
    val headerableAdapter: HeaderableRecyclerViewAdapter? = null
) : RecyclerView.ItemDecoration() {

    /**
     * The !! makes a null drawable fail when the decoration is constructed rather than when it
     * draws.
     */
    private val divider: Drawable = ContextCompat.getDrawable(context, drawableRes)!!

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVertical(c, parent)
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val layoutManager = parent.layoutManager ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        // Stops one short of the last child, so the last visible row gets no divider; with zero or
        // one child the loop does not run.
        for (i in 0 until childCount - 1) {
            val currentView = parent.getChildAt(i)
            val isHeader = run {
                val position = layoutManager.getPosition(currentView)
                // Without a headerable adapter no row counts as a header, so every gap between
                // visible rows gets a divider.
                headerableAdapter?.isHeader(position) ?: false
            }
            val isNextHeader = run {
                val position = layoutManager.getPosition(parent.getChildAt(i + 1))
                headerableAdapter?.isHeader(position) ?: false
            }

            // No divider around headers
            if (!isHeader && !isNextHeader) {
                val params = currentView.layoutParams as RecyclerView.LayoutParams
                // The divider starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                val top = currentView.bottom + params.bottomMargin
                val bottom = top + divider.intrinsicHeight

                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Space is reserved under every item, including headers and the last row, even where no
        // divider is drawn.
        outRect.set(0, 0, 0, divider.intrinsicHeight)
    }

}
