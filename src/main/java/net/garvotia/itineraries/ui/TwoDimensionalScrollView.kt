package net.garvotia.itineraries.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Scrolls its only child both horizontally and vertically, and tells its listeners where it
 * scrolled to.
 */
class TwoDimensionalScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val onScrollToListeners = mutableListOf<OnScrollToListener>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var isDragging = false

    fun addOnScrollToListener(listener: OnScrollToListener) {
        onScrollToListeners.add(listener)
    }

    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        child.measure(unspecified, unspecified)
    }

    override fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.x - lastX) > touchSlop || abs(ev.y - lastY) > touchSlop) {
                    lastX = ev.x
                    lastY = ev.y
                    isDragging = true
                }
            }
        }
        return isDragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                scrollBy((lastX - ev.x).toInt(), (lastY - ev.y).toInt())
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isDragging = false
        }
        return true
    }

    /**
     * The offsets are kept within the child, so the content never scrolls past its edges.
     */
    override fun scrollTo(x: Int, y: Int) {
        val child = getChildAt(0)
        val maxX = if (child != null) (child.width - (width - paddingLeft - paddingRight)).coerceAtLeast(0) else 0
        val maxY = if (child != null) (child.height - (height - paddingTop - paddingBottom)).coerceAtLeast(0) else 0
        super.scrollTo(x.coerceIn(0, maxX), y.coerceIn(0, maxY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollToListeners.forEach { it.onScrollTo(l, t) }
    }

    interface OnScrollToListener {
        fun onScrollTo(l: Int, t: Int)
    }
}
