/*
 * Draws a drawable inline in text, centred vertically on its line. getSize reports the drawable's
 * intrinsic width as the span's advance, and draw shifts the canvas before painting.
 */
package net.garvotia.itineraries.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan

class CenterImageSpan(private val drawable: Drawable) : DynamicDrawableSpan() {

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        return drawable.intrinsicWidth
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        // Centers the drawable vertically within the line height
        val transY = top + (bottom - top - drawable.intrinsicHeight) / 2 - drawable.bounds.top
        canvas.save()
        // Example: with top 0, bottom 40, intrinsic height 24 and bounds.top 0, transY is 8,
        // leaving 8 pixels above and below.
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getDrawable(): Drawable {
        return drawable
    }

}
