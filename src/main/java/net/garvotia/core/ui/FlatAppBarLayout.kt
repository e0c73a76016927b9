/*
 * App bar that casts no elevation shadow and instead draws a divider along its bottom edge while
 * lifted. The MaterialDivider is never added as a child. onSizeChanged measures and positions it,
 * and draw paints it by hand. setLifted invalidates so that the divider appears or disappears.
 */
package net.garvotia.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider

import androidx.annotation.ColorInt

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.divider.MaterialDivider

import net.garvotia.R

/**
 * Flat [AppBarLayout] that draws a [MaterialDivider] on its bottom edge when lifted.
 */
class FlatAppBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppBarLayout(
    context,
    attrs,
    R.attr.flatAppBarLayoutStyle
) {
    private val divider = MaterialDivider(context, attrs)

    init {
        // Without this the ViewGroup may skip draw(), and the divider would never be painted.
        setWillNotDraw(false)
        // An empty outline means the elevation casts no shadow.
        outlineProvider = InvisibleViewOutlineProvider()
    }

    override fun setLifted(lifted: Boolean): Boolean {
        val changed = super.setLifted(lifted)
        // When lift-on-scroll is off, a changed lifted state triggers a redraw here, so draw()
        // adds or drops the divider.
        if (!isLiftOnScroll && changed) {
            invalidate()
        }
        return changed
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val heightMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST)
        // The width is fixed to this view's width and the height is capped at this view's height.
        // The divider is then pinned to the bottom, from h minus its measured height down to h.
        divider.measure(widthMeasureSpec, heightMeasureSpec)
        divider.top = h - divider.measuredHeight
        divider.bottom = h
        divider.left = 0
        divider.right = w
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (isLifted) {
            canvas.save()
            // The divider draws at its own origin, so the canvas is first moved to the divider's
            // stored top-left corner.
            canvas.translate(divider.left.toFloat(), divider.top.toFloat())
            divider.draw(canvas)
            canvas.restore()
        }
    }

    fun setDividerColor(@ColorInt color: Int) {
        divider.setDividerColor(color)
    }

    private class InvisibleViewOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {}
    }

}
