/*
 * Lays out MaterialButtons in a row or column and reshapes their corners so the group reads as one
 * segmented control. Each button's corners are recorded when it is added, and updateChildShapes
 * rebuilds every visible button's shape from that record before each measure and after removals.
 * The outer corners of the first and last visible buttons survive and the inner ones become
 * square. A drawing order is also rebuilt before each draw so that checked and pressed buttons
 * come after the others.
 */
package net.garvotia.core.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel

import java.util.TreeMap

import timber.log.Timber

/**
 * Layout regroupant un ensemble de [MaterialButton] dans un layout.
 *
 * Il gère la courbe des coins de la même façon que ce que propose
 * [com.google.android.material.button.MaterialButtonToggleGroup].
 *
 * Ce layout n'intègre pas de mécanisme d'overflow : si le nombre de bouton
 * ne tient pas sur une seule ligne, ce n'est pas géré.
 */
class MaterialButtonGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayoutCompat(context, attrs) {

    /**
     * Holds the corner sizes each button had when added, at that button's child index;
     * getNewCornerData reads it by index, so it must stay aligned with the children.
     */
    private val originalCornerData = mutableListOf<CornerData>()

    /**
     * Sorts false before true, so unchecked buttons come first, then unpressed ones, then by child
     * index; the index tiebreak means distinct children never compare equal, so the TreeMap drops
     * none.
     */
    private val childOrderComparator: Comparator<MaterialButton> = Comparator { v1, v2 ->
        v1.isChecked.compareTo(v2.isChecked).takeIf { it != 0 }
        ?: v1.isPressed.compareTo(v2.isPressed).takeIf { it != 0 }
        ?: indexOfChild(v1).compareTo(indexOfChild(v2))
    }
    /**
     * childOrder[position] is the child index to draw at that position. Example: three buttons
     * with index 1 checked give [0, 2, 1], so the checked button is drawn last, on top.
     */
    private var childOrder: Array<Int> = arrayOf()

    private fun updateChildOrder() {
        childOrder = TreeMap<MaterialButton, Int>(childOrderComparator)
            .apply {
                for (i in 0 until childCount) {
                    put(getChildButton(i), i)
                }
            }.values.toTypedArray()
    }

    /**
     * Rebuilding here keeps the order current with check and press changes made since the last
     * frame.
     */
    override fun dispatchDraw(canvas: Canvas) {
        updateChildOrder()
        super.dispatchDraw(canvas)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // Anything other than a MaterialButton is logged and dropped, which is what lets
        // getChildButton cast every child.
        if (child !is MaterialButton) {
            Timber.e("Child views must be of type MaterialButton.")
            return
        }
        super.addView(child, index, params)

        val shapeAppearanceModel = child.getShapeAppearanceModel()
        // Inserted at the child's actual index rather than appended, so the record lines up when a
        // button goes in the middle; the shape is captured before updateChildShapes alters it.
        originalCornerData.add(
            indexOfChild(child),
            CornerData(
                shapeAppearanceModel.topLeftCornerSize,
                shapeAppearanceModel.bottomLeftCornerSize,
                shapeAppearanceModel.topRightCornerSize,
                shapeAppearanceModel.bottomRightCornerSize
            )
        )
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        // A negative index means the child is no longer found, and then no record is removed.
        indexOfChild(child).takeIf { it >= 0 }?.let {
            originalCornerData.removeAt(it)
        }
        updateChildShapes()
    }

    private fun getChildButton(i: Int) = getChildAt(i) as MaterialButton

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Refreshing before measuring lets visibility changes move which buttons count as first
        // and last.
        updateChildShapes()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Falls back to the identity order, with a warning, when childOrder is shorter than needed,
     * e.g. for a button added since the last draw.
     */
    override fun getChildDrawingOrder(count: Int, position: Int) =
        position.takeIf { it < childOrder.size }?.let { childOrder[position] }
            ?: position.also { Timber.w("Child order wasn't updated") }

    /**
     * Update the shape of all the button of the group.
     */
    fun updateChildShapes() {
        val currentButtonCount = childCount
        val firstVisibleChild = getFirstVisibleChildIndex()
        val lastVisibleChild = getLastVisibleChildIndex()
        for (i in 0 until currentButtonCount) {
            val button = getChildButton(i)
            // GONE buttons keep whatever shape they had and are ignored when choosing first and
            // last.
            if (button.visibility == View.GONE) {
                continue
            }
            // Starts from the button's current model so its other shape settings are kept, and
            // only the four corner sizes are replaced.
            val builder = button.shapeAppearanceModel.toBuilder()

            updateBuilderWithCornerData(
                builder,
                getNewCornerData(i, firstVisibleChild, lastVisibleChild)
            )
            button.shapeAppearanceModel = builder.build()
        }
    }

    private fun getFirstVisibleChildIndex(): Int {
        val childCount = childCount
        for (i in 0 until childCount) {
            if (isChildVisible(i)) {
                return i
            }
        }
        return -1
    }

    private fun getLastVisibleChildIndex(): Int {
        val childCount = childCount
        for (i in childCount - 1 downTo 0) {
            if (isChildVisible(i)) {
                return i
            }
        }
        return -1
    }

    private fun isChildVisible(i: Int): Boolean = getChildAt(i).visibility != View.GONE

    private fun getVisibleButtonCount() =
        (0 until childCount)
            .map { getChildAt(it) }
            .filterIsInstance(MaterialButton::class.java)
            .filter { isChildVisible(indexOfChild(it)) }.size

    /**
     * Example, horizontal left-to-right with three visible buttons: index 0 keeps its original
     * left corners with square right ones, index 2 keeps its right corners, and index 1 gets null,
     * which updateBuilderWithCornerData turns into all-square corners.
     */
    private fun getNewCornerData(index: Int, firstVisibleChild: Int, lastVisibleChild: Int): CornerData? {
        val originCornerData = originalCornerData[index]
        // Only child view.
        if (firstVisibleChild == lastVisibleChild) {
            return originCornerData
        }
        val isHorizontal = orientation == HORIZONTAL
        return when (index) {
            firstVisibleChild -> {
                if (isHorizontal)
                    CornerData.start(originCornerData, this)
                else
                    CornerData.top(originCornerData)
            }
            lastVisibleChild -> {
                if (isHorizontal)
                    CornerData.end(originCornerData, this)
                else
                    CornerData.bottom(originCornerData)
            }
            else -> null
        }
    }

    private fun updateBuilderWithCornerData(builder: ShapeAppearanceModel.Builder, newCornerData: CornerData?) {
        if (newCornerData == null) {
            builder.setAllCornerSizes(0f)
            return
        }
        builder
            .setTopLeftCornerSize(newCornerData.topLeft)
            .setBottomLeftCornerSize(newCornerData.bottomLeft)
            .setTopRightCornerSize(newCornerData.topRight)
            .setBottomRightCornerSize(newCornerData.bottomRight)
    }

    private class CornerData(
        val topLeft: CornerSize,
        val bottomLeft: CornerSize,
        val topRight: CornerSize,
        val bottomRight: CornerSize
    ) {
        companion object {
            private val noCorner: CornerSize = AbsoluteCornerSize(0f)
            /**
             * In right-to-left layouts the start side is the right, so start and end swap which
             * original corners they keep.
             */
            fun start(orig: CornerData, view: View): CornerData = if (isLayoutRtl(view)) right(orig) else left(orig)
            fun end(orig: CornerData, view: View): CornerData = if (isLayoutRtl(view)) left(orig) else right(orig)
            fun left(orig: CornerData): CornerData = CornerData(orig.topLeft, orig.bottomLeft, noCorner, noCorner)
            fun right(orig: CornerData): CornerData = CornerData(noCorner, noCorner, orig.topRight, orig.bottomRight)
            fun top(orig: CornerData): CornerData = CornerData(orig.topLeft, noCorner, orig.topRight, noCorner)
            fun bottom(orig: CornerData): CornerData = CornerData(noCorner, orig.bottomLeft, noCorner, orig.bottomRight)
            fun isLayoutRtl(view: View): Boolean = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL
        }
    }
}
