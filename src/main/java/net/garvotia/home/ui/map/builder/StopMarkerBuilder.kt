/*
 * Draws stop markers as a colored disc by default and, in detail, as a grid of route badges.
 * drawDetailedContent fills that grid left to right and wraps at bounds.right. getContentBounds
 * sizes the same grid from routeBoxSize, scaledRoutesPadding and contentMaxWidth, so both methods
 * must keep the same box and padding arithmetic. When the route list is empty and showNoService is
 * set, a short no-service text is measured and drawn instead. The item of type T is not read by
 * any of this drawing.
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

import kotlin.math.ceil

import net.garvotia.R
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.RouteDrawable

open class StopMarkerBuilder<T> @JvmOverloads constructor(context: Context, private val showNoService: Boolean = true) : MarkerBuilder<T,List<Route>>(context) {

    private val textBounds = Rect()
    private val tempRectF = RectF()
    private val tempRect = Rect()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Public and read on each drawDefaultContent call, so a caller can recolor later markers.
     */
    var stopsColor: Int = ContextCompat.getColor(context, R.color.stop)

    private val labelTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = getScaledSize(12f)
        color = textColor
        textSize = getScaledSize(12f)
    }

    /**
     * A box is as wide as "MM" in the label paint; init adds scaledRoutesPadding to it.
     */
    private var routeBoxSize = labelTextPaint.measureText("MM")
    private val scaledRoutesPadding = getDensitySize(2)

    init {
        routeBoxSize += scaledRoutesPadding
        // Room for at most six route boxes per row.
        contentMaxWidth = ceil((routeBoxSize * 6).toDouble() + scaledRoutesPadding * 5).toInt()
    }

    override fun getContentBounds(item: T?, info: List<Route>?, bounds: RectF) {
        val size = info?.size ?: 0

        if (size > 0) {
            // Boxes per row: the smaller of the width limit and the total box width, divided by
            // the box size, at least 1. Example (box 30, padding 3, width 195, 8 routes): 195/30 =
            // 6.5, truncated to 6.
            val maxRow = 1f.coerceAtLeast(contentMaxWidth.toFloat().coerceAtMost(routeBoxSize * size) / routeBoxSize).toInt()
            // Number of rows, rounded up: 8 routes at 6 per row gives 2 rows.
            val maxColumn = ceil(size.toDouble() / maxRow).toInt()

            // Only right and bottom are set, so left and top stay as passed in. The example yields
            // right 6*30 + 5*3 = 195 and bottom 2*30 + 3 = 63.
            bounds.right = maxRow * routeBoxSize + (maxRow - 1) * scaledRoutesPadding
            bounds.bottom = maxColumn * routeBoxSize + (maxColumn - 1) * scaledRoutesPadding
        } else if (showNoService) {
            getTextBounds(
                text = context.getString(R.string.ui_route_noService_short),
                bounds = textBounds,
                textPaint = labelTextPaint
            )
            bounds.set(textBounds)
        }
    }

    override fun drawDetailedContent(item: T?, info: List<Route>?, canvas: Canvas, bounds: RectF) {
        tempRectF.set(0f, 0f, routeBoxSize, routeBoxSize)
        tempRectF.left = bounds.left
        tempRectF.top = bounds.top
        tempRectF.right = tempRectF.left + routeBoxSize

        // A null route list throws here, so callers must pass a list even when it is empty.
        val size = info!!.size
        if (size == 0 && showNoService) {
            tempRectF.bottom = tempRectF.top + routeBoxSize
            bounds.round(tempRect)
            // Draws the text into the rounded content bounds; tempRectF is not used for it.
            drawText(
                canvas = canvas,
                text = context.getString(R.string.ui_route_noService_short),
                bounds = tempRect,
                textPaint = labelTextPaint
            )
        } else {
            tempRectF.bottom = tempRectF.top + routeBoxSize
            for (i in 0 until size) {
                val route = info[i]
                // A new RouteDrawable is built for each route on every draw.
                val routeDrawable = RouteDrawable(context, route)
                routeDrawable.setBounds(tempRectF)
                routeDrawable.draw(canvas)
                if (i < size - 1) {
                    tempRectF.offset(routeBoxSize + scaledRoutesPadding, 0f)
                } else {
                    tempRectF.offset(routeBoxSize, 0f)
                }
                // Wrap to the next row when the box overflows the content width.
                if (tempRectF.right > bounds.right) {
                    tempRectF.left = bounds.left
                    tempRectF.top = tempRectF.top + routeBoxSize + scaledRoutesPadding
                    tempRectF.bottom = tempRectF.top + routeBoxSize
                    tempRectF.right = tempRectF.left + routeBoxSize
                }
            }
        }
    }

    override fun drawDefaultContent(item: T?, info: List<Route>?, canvas: Canvas, bounds: RectF) {
        tempRectF[scaledRadiusBorder, scaledRadiusBorder, bounds.width() - scaledRadiusBorder] = bounds.width() - scaledRadiusBorder
        paint.color = Color.WHITE
        // A white disc with a stopsColor disc inside it, smaller by scaledRadiusBorder, leaving a
        // white outline.
        canvas.drawCircle(scaledRadius, scaledRadius, scaledRadius, paint)
        paint.color = stopsColor
        canvas.drawCircle(scaledRadius, scaledRadius, scaledRadius - scaledRadiusBorder, paint)
    }

    companion object
}
