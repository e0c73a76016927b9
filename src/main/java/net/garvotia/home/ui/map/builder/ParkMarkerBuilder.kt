/*
 * Renders a park's map marker in two forms: a status-colored pie gauge and a short status label.
 * drawDefaultContent first calls prepareColors, which overwrites the shared borderColor and
 * contentColor fields for the given park, and then paints with them. The gauge is two stacked
 * circles plus a wedge whose angle follows spaces over capacity. getContentBounds and
 * drawDetailedContent both take their text from getDetailedContent, so the measured size and the
 * drawn text always match. No icon is supplied.
 */
package net.garvotia.home.ui.map.builder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint

import androidx.core.content.ContextCompat

import kotlin.math.roundToInt

import net.garvotia.R
import net.garvotia.parks.data.model.Park
import net.garvotia.parks.data.model.Park.Status

class ParkMarkerBuilder(context: Context) : MarkerBuilder<Park, Void>(context) {

    private val textBounds = Rect()
    private val tempRectF = RectF()
    private val tempRect = Rect()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Mutable on purpose: prepareColors rewrites this pair on every drawDefaultContent call, so
     * its values only hold for the park being drawn.
     */
    private var borderColor: Int = ContextCompat.getColor(context, R.color.parkBorder)
    private var contentColor: Int = ContextCompat.getColor(context, R.color.parkBackground)

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = getScaledSize(12f)
    }.apply {
        // Second apply sets the color from the inherited textColor after the typeface and size are
        // set up.
        color = this@ParkMarkerBuilder.textColor
        isFakeBoldText = false
    }

    private val scaledInnedBorder = getDensitySize(1)

    override fun getIcon(item: Park?, info: Void?): Drawable? {
        return null
    }

    private fun getDetailedContent(item: Park?): String {
        val resources = context.resources
        return when (item) {
            // A missing park and Status.UNKNOWN produce the same short no-data string.
            null -> resources.getString(R.string.ui_parks_noData_short)
            else -> when (item.status) {
                Status.CLOSED -> resources.getString(R.string.ui_parks_status_closed)
                // spaces serves as both the plural quantity and the format argument, so 1 picks
                // the singular form and 12 picks the plural.
                Status.OPEN -> resources.getQuantityString(
                    R.plurals.ui_parks_availableSpaces,
                    item.spaces,
                    item.spaces
                )
                Status.SUBSCRIBERS -> resources.getString(R.string.ui_parks_status_subscribers)
                Status.UNKNOWN -> resources.getString(R.string.ui_parks_noData_short)
            }
        }
    }

    override fun drawDetailedContent(
        item: Park?,
        info: Void?,
        canvas: Canvas,
        bounds: RectF
    ) {
        // drawText takes an integer Rect, so the float bounds are rounded into the reused
        // tempRect.
        bounds.round(tempRect)
        val label = getDetailedContent(item)
        drawText(canvas, label, tempRect, textPaint)
    }

    override fun drawDefaultContent(
        item: Park?,
        info: Void?,
        canvas: Canvas,
        bounds: RectF
    ) {
        prepareColors(item)

        // The wedge's square is inset from the marker edge by the outer border plus the inner gap,
        // and both axes use bounds.width().
        tempRectF.set(
            scaledRadiusBorder + scaledInnedBorder,
            scaledRadiusBorder + scaledInnedBorder,
            bounds.width() - scaledRadiusBorder - scaledInnedBorder,
            bounds.width() - scaledRadiusBorder - scaledInnedBorder
        )

        paint.color = Color.WHITE
        // A full white disc comes first, then a border-colored disc that is smaller by
        // scaledRadiusBorder, which leaves a white ring of that width.
        canvas.drawCircle(scaledRadius, scaledRadius, scaledRadius, paint)
        paint.color = borderColor
        canvas.drawCircle(scaledRadius, scaledRadius, scaledRadius - scaledRadiusBorder, paint)

        // Sweep angle proportional to the share of free spaces; full circle when there is no data.
        val completePercent = when (item) {
            null -> 360
            else -> (item.spaces.toFloat() / item.capacity.coerceAtLeast(1) * 360).roundToInt()
        }
        paint.color = contentColor
        // Starts at -90 (twelve o'clock) with a negative sweep, so the wedge grows
        // counterclockwise. For 90 degrees it fills the top-left quarter.
        canvas.drawArc(tempRectF, -90f, -completePercent.toFloat(), true, paint)
    }

    private fun prepareColors(item: Park?) {
        when (item) {
            null -> {
                borderColor = ContextCompat.getColor(context, R.color.invalidBorder)
                contentColor = ContextCompat.getColor(context, R.color.invalidBackground)
            }
            else -> when (item.status) {
                Status.CLOSED -> {
                    borderColor = ContextCompat.getColor(context, R.color.parkBorder)
                    contentColor = ContextCompat.getColor(context, R.color.parkClosedBackground)
                }
                Status.OPEN -> {
                    borderColor = ContextCompat.getColor(context, R.color.parkBorder)
                    contentColor = ContextCompat.getColor(context, R.color.parkBackground)
                }
                Status.SUBSCRIBERS -> {
                    borderColor = ContextCompat.getColor(context, R.color.parkSubscribersBorder)
                    contentColor =
                        ContextCompat.getColor(context, R.color.parkSubscribersBackground)
                }
                Status.UNKNOWN -> {
                    borderColor = ContextCompat.getColor(context, R.color.invalidBorder)
                    contentColor = ContextCompat.getColor(context, R.color.invalidBackground)
                }
            }
        }
    }

    /**
     * Measures the same label that drawDetailedContent draws and replaces bounds with the measured
     * text rectangle.
     */
    override fun getContentBounds(item: Park?, info: Void?, bounds: RectF) {
        val label = getDetailedContent(item)
        getTextBounds(
            text = label,
            bounds = textBounds,
            textPaint = textPaint
        )

        bounds.set(textBounds)
    }

    companion object
}
