/*
 * Arranges Shapeable children in a row or column so that together they read as one shape: only the
 * outer corners of the first and last visible children keep their rounding, and every other corner
 * is set to zero. Each child's corners are snapshotted when it is added. The shapes are recomputed
 * from those snapshots at each measure pass and after a removal, so hiding a child with GONE moves
 * the rounded ends to its neighbours.
 */
package net.garvotia.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.shape.Shapeable

class ShapeableGroup @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    LinearLayoutCompat(context, attributeSet) {

    /**
     * Four corner sizes; the companion's helpers keep one side's corners from a snapshot and zero
     * the other two.
     */
    private class CornerData(
        val topLeft: CornerSize,
        val bottomLeft: CornerSize,
        val topRight: CornerSize,
        val bottomRight: CornerSize,
    ) {
        companion object {
            private val noCorner: CornerSize = AbsoluteCornerSize(0f)

            /**
             * Start and end follow the layout direction: in RTL the start child keeps its right
             * corners.
             */
            fun start(orig: CornerData, view: View): CornerData =
                if (isLayoutRtl(view)) right(orig) else left(orig)

            fun end(orig: CornerData, view: View): CornerData =
                if (isLayoutRtl(view)) left(orig) else right(orig)

            fun left(orig: CornerData): CornerData =
                CornerData(orig.topLeft, orig.bottomLeft, noCorner, noCorner)

            fun right(orig: CornerData): CornerData =
                CornerData(noCorner, noCorner, orig.topRight, orig.bottomRight)

            fun top(orig: CornerData): CornerData =
                CornerData(orig.topLeft, noCorner, orig.topRight, noCorner)

            fun bottom(orig: CornerData): CornerData =
                CornerData(noCorner, orig.bottomLeft, noCorner, orig.bottomRight)

            fun isLayoutRtl(view: View): Boolean =
                ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL
        }
    }

    /**
     * Keyed by child view, because onViewRemoved runs once the child has left the children, when
     * its index is gone. It holds each child's corners as they were when added, so changes in
     * visibility can restore them.
     */
    private val originalCornerData = HashMap<View, CornerData>()

    /**
     * Only children arriving through this overload are snapshotted; a Shapeable child without a
     * snapshot ends up with all corners squared.
     */
    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        super.addView(child, params)

        // keep copy of the original corner data
        if (child is Shapeable) {
            val s = child.shapeAppearanceModel
            originalCornerData.put(
                child,
                CornerData(
                    s.topLeftCornerSize,
                    s.bottomLeftCornerSize,
                    s.topRightCornerSize,
                    s.bottomRightCornerSize
                )
            )
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        // Removal can change which child is first or last visible, so the shapes are recomputed
        // here as well.
        originalCornerData.remove(child)
        updateChildShapes()
    }

    private fun getChildShapeable(index: Int): Shapeable? = getChildAt(index).let {
        if (it is Shapeable) it else null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Recomputed before measuring, so a child whose visibility changed since the last pass is
        // already reshaped for this layout.
        updateChildShapes()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun updateChildShapes() {
        val count = childCount
        val firstVisible = getFirstVisibleChildIndex()
        val lastVisible = getLastVisibleChildIndex()

        for (index in 0 until count) {
            getChildShapeable(index)?.let { child ->
                val builder = child.shapeAppearanceModel.toBuilder()
                updateBuilderWithCornerData(
                    builder,
                    getNewCornerData(index, firstVisible, lastVisible)
                )
                // The builder keeps the model's other settings; only the corner sizes are
                // replaced.
                child.shapeAppearanceModel = builder.build()
            }
        }
    }

    private fun getFirstVisibleChildIndex(): Int {
        val count = childCount
        for (i in 0 until count) {
            if (isChildVisible(i)) {
                return i
            }
        }
        return -1
    }

    private fun getLastVisibleChildIndex(): Int {
        val count = childCount
        for (i in (count - 1) downTo 0) {
            if (isChildVisible(i)) {
                return i
            }
        }
        return -1
    }

    private fun isChildVisible(index: Int): Boolean {
        // INVISIBLE counts as visible, since such a child still occupies its slot; only GONE is
        // skipped.
        return getChildAt(index).visibility != GONE
    }

    /**
     * Returns null, meaning all corners squared, for middle and hidden children and for children
     * without a snapshot. With one visible child, or none (both indices -1), every snapshotted
     * child keeps its original corners. Example: a vertical group with visible indices 0 to 2
     * gives index 0 its top corners, index 2 its bottom corners and index 1 none.
     */
    private fun getNewCornerData(
        index: Int,
        firstVisible: Int,
        lastVisible: Int
    ): CornerData? =
        originalCornerData[getChildAt(index)]?.let { orig ->
            if (firstVisible == lastVisible) {
                orig
            } else {
                val isVertical = orientation == VERTICAL

                when (index) {
                    firstVisible -> if (isVertical) CornerData.top(orig) else CornerData.start(
                        orig,
                        this
                    )
                    lastVisible -> if (isVertical) CornerData.bottom(orig) else CornerData.end(
                        orig,
                        this
                    )
                    else -> null
                }
            }
        }

    private fun updateBuilderWithCornerData(
        builder: ShapeAppearanceModel.Builder,
        data: CornerData?
    ) {
        data?.also {
            builder.setTopLeftCornerSize(it.topLeft)
                .setBottomLeftCornerSize(it.bottomLeft)
                .setTopRightCornerSize(it.topRight)
                .setBottomRightCornerSize(it.bottomRight)
        } ?: builder.setAllCornerSizes(0f)
    }
}
