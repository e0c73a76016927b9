/*
 * Draws equipment map markers on top of MarkerBuilder. The dot is a white disc with a smaller
 * inner disc in the equipment type's color. The expanded marker shows the item's address as its
 * content line. The color is resolved once from the type passed to the constructor, so each
 * builder draws a single type.
 */
package net.garvotia.home.ui.map.builder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint

import androidx.core.content.ContextCompat

import net.garvotia.equipments.data.model.Equipment

open class EquipmentMarkerBuilder(
    context: Context,
    type: Equipment.Type
) : MarkerBuilder<Equipment?, Nothing?>(context) {

    private val tempRectF = RectF()
    private val textBounds = Rect()
    private val tempRect = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint: TextPaint
    private val scaledInnedBorder: Int = getDensitySize(1)
    /**
     * Resolved from type.colorRes at construction and not reassigned in this class.
     */
    private var color = ContextCompat.getColor(context, type.colorRes)

    init {
        // Runs after the base class init, so textColor already holds the theme's primary text
        // color.
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            textSize = getScaledSize(12f)
            color = textColor
            isFakeBoldText = false
        }
    }

    private fun getDetailedContent(item: Equipment): String {
        // Both the item and its address must be non-null; the !! here and in both callers throws
        // NullPointerException otherwise.
        return item.address!!
    }

    override fun drawDetailedContent(item: Equipment?, content: Nothing?, canvas: Canvas, bounds: RectF) {
        bounds.round(tempRect)
        drawText(
            canvas,
            getDetailedContent(item!!),
            tempRect,
            textPaint
        )
    }

    override fun getContentBounds(item: Equipment?, content: Nothing?, bounds: RectF) {
        getTextBounds(getDetailedContent(item!!), textBounds, textPaint)
        bounds.set(textBounds)
    }

    override fun drawDefaultContent(item: Equipment?, content: Nothing?, canvas: Canvas, bounds: RectF) {
        tempRectF.set(
            scaledRadiusBorder.toFloat(),
            scaledRadiusBorder.toFloat(),
            bounds.width() - scaledRadiusBorder,
            bounds.width() - scaledRadiusBorder
        )

        // The white disc fills the whole dot; the colored disc drawn over it is smaller by the
        // border width, which leaves a white ring.
        paint.color = Color.WHITE
        canvas.drawCircle(
            scaledRadius.toFloat(),
            scaledRadius.toFloat(),
            scaledRadius.toFloat(),
            paint
        )
        paint.color = color
        canvas.drawCircle(
            scaledRadius.toFloat(),
            scaledRadius.toFloat(),
            scaledRadius.toFloat() - scaledRadiusBorder,
            paint
        )
    }

    companion object
}
