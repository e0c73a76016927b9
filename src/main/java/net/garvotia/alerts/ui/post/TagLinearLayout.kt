/*
 * A horizontal layout that caps each visible chip's maxWidth so that wide chips share the row and
 * narrow ones keep their natural width. A scratch TextView, set up like each chip, measures the
 * chip's unconstrained width. postRequestChildLayout defers the work with post so that
 * measuredWidth holds the laid-out width when it is read.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * A Layout to display [Chip].
 */
class TagLinearLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * This view is never added to the layout. It is reused only to measure each chip's text,
     * drawables and padding.
     */
    private val textView = TextView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    fun postRequestChildLayout() {
        post { requestChildLayout() }
    }

    private fun requestChildLayout(){
        Timber.i("requestChildLayout $measuredWidth")
        // This is the width available to the chips, and it shrinks below as narrow chips take
        // their share.
        var width = measuredWidth - paddingStart - paddingRight

        // Measure the natural width of each visible chip, then cap the wider ones to share the available width
        val childCount = childCount
        val chips = mutableListOf<Chip>()
        val chipWidths = mutableListOf<Int>()

        var totalWidth = 0
        for (j in 0 until childCount) {
            val child = getChildAt(j)
            if (child is Chip) {
                // Resetting maxWidth first means a cap from an earlier pass never limits the new
                // measurement. Gone chips are reset too, but they are not counted.
                child.maxWidth = Int.MAX_VALUE
                if (child.visibility != GONE) {
                    chips.add(child)

                    textView.apply {
                        val drawables = child.compoundDrawables

                        typeface = child.typeface
                        textSize = child.textSize
                        text = child.text
                        minWidth = child.minWidth
                        setCompoundDrawables(
                            drawables[0], drawables[1], drawables[2], drawables[3]
                        )
                        compoundDrawablePadding = child.compoundDrawablePadding

                        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                        chipWidths.add(measuredWidth)
                        totalWidth += measuredWidth
                    }
                }
            }
        }

        // Example: width 300, chips 50, 200, 150 (total 400). The fair share is 100, so the 50
        // chip is dropped and width becomes 250. The two remaining chips are each capped at 125.
        if (totalWidth >= width) {
            val fairShareWidth = (width / chips.size.toFloat()).roundToInt()
            // Walking backwards means removeAt never shifts the indices still to be visited, so
            // chipWidths[c] stays aligned with chips even though the widths list is never trimmed.
            for (c in chips.size - 1 downTo 0) {
                if (chipWidths[c] < fairShareWidth) {
                    width -= chipWidths[c]
                    chips.removeAt(c)
                }
            }

            val maxChipWidth = (width / chips.size.toFloat()).roundToInt()
            chips.forEach { chip: Chip ->
                chip.maxWidth = maxChipWidth
            }
        }
    }
}
