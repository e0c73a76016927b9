/*
 * Draws a stop row as one step of a line diagram, to the left of the text view's own text. Each
 * step setter only stores its value, so callers finish with invalidateStopStepDrawable, which sets
 * the start padding from the depth and redraws. setRoutes and setDistance rebuild the end text and
 * redraw at once. onDraw draws the other depths' lighter lines first, then the stop's own line
 * halves and dot in the depth's column. The text comes next, with the end text drawn last,
 * right-aligned.
 */
package net.garvotia.stops.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import net.garvotia.routes.data.model.Route

/**
 * A stop row of a route drawn as a step of the line: the stop's name with, in the start padding,
 * the line's segments above and below a dot, one column per depth; the stop's other routes and an
 * optional distance are drawn at the end.
 */
class StopStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * With density 2, a column is 48 px wide.
     */
    private val columnWidth = 24 * density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4 * density }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val endTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * These defaults hold until setColor is called.
     */
    private var backgroundColor = Color.GRAY
    private var lightColor = Color.LTGRAY
    private var style = 0
    private var depth = 1
    private var depthsVisibility = 1
    private var orientationTop = 0
    private var orientationBottom = 0
    private var otherLinesTopStyle = 0
    private var otherLinesBottomStyle = 0
    private var endText: String? = null
    private var routes: List<Route>? = null
    private var distance: String? = null

    fun setColor(backgroundColor: Int, lightColor: Int) {
        this.backgroundColor = backgroundColor
        this.lightColor = lightColor
    }

    fun setStyle(style: Int) {
        this.style = style
    }

    fun setDepth(depth: Int) {
        this.depth = depth
    }

    fun setDepthsVisibility(depthsVisibility: Int) {
        this.depthsVisibility = depthsVisibility
    }

    fun setOrientationTop(orientation: Int) {
        orientationTop = orientation
    }

    fun setOrientationBottom(orientation: Int) {
        orientationBottom = orientation
    }

    fun setOtherLinesTopStyle(style: Int) {
        otherLinesTopStyle = style
    }

    fun setOtherLinesBottomStyle(style: Int) {
        otherLinesBottomStyle = style
    }

    fun setRoutes(routes: List<Route>?) {
        this.routes = routes
        updateEndText()
    }

    fun setDistance(distance: String?) {
        this.distance = distance
        updateEndText()
    }

    private fun updateEndText() {
        // Route letters are joined by spaces and the distance is added after two spaces: routes A
        // and B with "200 m" give "A B  200 m". When there is neither, the result is null and
        // nothing is drawn.
        endText = listOfNotNull(routes?.joinToString(" ") { it.letter }?.ifEmpty { null }, distance)
            .joinToString("  ").ifEmpty { null }
        invalidate()
    }

    /**
     * Applies the step settings: the start padding leaves room for every depth's column.
     */
    fun invalidateStopStepDrawable() {
        // Depth 2 gives 2.5 columns of padding, which is 120 px at density 2; a depth below 1
        // counts as 1.
        setPaddingRelative(((depth.coerceAtLeast(1) + 0.5f) * columnWidth).toInt(), paddingTop, paddingEnd, paddingBottom)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val centerY = height / 2f
        // The other depths' lines pass by without a stop.
        linePaint.color = lightColor
        // Columns 1 to depth-1 are drawn only if their bit in depthsVisibility is set: with depth
        // 3 and visibility 1, only column 1 appears.
        for (column in 1 until depth) {
            if (depthsVisibility shr (column - 1) and 1 == 1) {
                val x = column * columnWidth
                // A passing line is drawn in a half when that half's other-lines style is set or
                // the stop's own orientation there is non-zero.
                if (otherLinesTopStyle != 0 || orientationTop != 0) canvas.drawLine(x, 0f, x, centerY, linePaint)
                if (otherLinesBottomStyle != 0 || orientationBottom != 0) canvas.drawLine(x, centerY, x, height.toFloat(), linePaint)
            }
        }
        // The stop's own column sits at its depth, at least column 1.
        val x = depth.coerceAtLeast(1) * columnWidth
        linePaint.color = backgroundColor
        if (orientationTop != 0) canvas.drawLine(x, 0f, x, centerY, linePaint)
        if (orientationBottom != 0) canvas.drawLine(x, centerY, x, height.toFloat(), linePaint)
        // Style 1 fills the dot with the line colour and other styles use the light colour; style
        // 0 gets a 5 dp radius and others 7 dp.
        dotPaint.color = if (style == 1) backgroundColor else lightColor
        canvas.drawCircle(x, centerY, (if (style == 0) 5 else 7) * density, dotPaint)

        // The text is drawn after the diagram, so it stays on top of it.
        super.onDraw(canvas)

        endText?.let {
            endTextPaint.color = currentTextColor
            endTextPaint.textSize = textSize * 0.8f
            // Drawn at 80% of the text size on the text's baseline, ending at the end padding.
            canvas.drawText(it, width - paddingEnd - endTextPaint.measureText(it), baseline.toFloat(), endTextPaint)
        }
    }
}
