/*
 * Horizontal list that scales each child by a Gaussian of its distance from the view's horizontal
 * midpoint. When an adapter is set, a data observer handles each change: it pads both sides so the
 * first child sits in the middle, scrolls to the start, and attaches a scroll listener that reruns
 * the scaling.
 */
package net.garvotia.community.ui

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

class HorizontalCarouselRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    companion object {}

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        if (adapter != null) {
            initialize(adapter)
        }
    }

    /**
     * Only the vertical fling velocity is halved and rounded, e.g. 1001 becomes 500.5, which
     * rounds to 501; horizontal velocity passes through unchanged.
     */
    override fun fling(velocityX: Int, velocityY: Int) = super.fling(velocityX, (velocityY * 0.5f).roundToInt())

    private fun initialize(adapter: Adapter<*>) {
        val view = this
        adapter.registerAdapterDataObserver(object : AdapterDataObserver() {
            override fun onChanged() {
                view.post {
                    // Example: with a 1080 px wide view and a 600 px first child, each side gets
                    // 240 px, which puts that child in the centre.
                    val handPadding = view.width / 2 - view.getChildAt(0).width / 2
                    view.setPadding(handPadding, 0, handPadding, 0)
                    view.scrollToPosition(0)
                    view.addOnScrollListener(object : OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            view.onScrollChanged()
                        }
                    })
                }
            }
        })
    }

    fun onScrollChanged() {
        // Posted so the scaling reads child positions after the current layout pass.
        post {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val viewCenter = (child.left + child.right) / 2
                // Offset 0.5 plus scale 0.5 gives 1.0 for a child centred on the midpoint, about
                // 0.80 for one 150 px away, and close to 0.5 far out.
                val scale = getGaussianScale(viewCenter, 0.5f, 0.5f, 150.0)
                child.scaleX = scale
                child.scaleY = scale
            }
        }
    }

    private fun getGaussianScale(x: Int, offset: Float, requestedScale: Float, sigma: Double): Float {
        val deltaX = (x - (left + right) / 2).toDouble()
        val scale = requestedScale * Math.pow(Math.E, -Math.pow(deltaX, 2.0) / (2 * Math.pow(sigma, 2.0))) + offset
        return scale.toFloat()
    }
}
