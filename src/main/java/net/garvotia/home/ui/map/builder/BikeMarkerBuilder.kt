/*
 * Draws bike-stand map markers on top of MarkerBuilder. The small marker is a white disc with a
 * ring in the stand's status color, plus a wedge showing the share of free slots. The expanded
 * marker adds a line with the bike and slot counts, and a card icon when the stand supports
 * banking. The base class calls getContentBounds to size that line, drawDetailedContent to paint
 * it and drawDefaultContent for the dot. drawDefaultContent first calls prepareColors, which
 * rewrites the shared color fields for the item being drawn.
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
import net.garvotia.bikes.data.model.Bike
import net.garvotia.core.domain.FormatUtils

class BikeMarkerBuilder(context: Context) : MarkerBuilder<Bike?, Nothing?>(context) {

    private val textBounds = Rect()
    private val tempRectF = RectF()
    private val tempRect = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint: TextPaint
    /**
     * Gap of 1 dp, in pixels, between the ring and the wedge; the wedge rectangle is inset by it
     * on every side.
     */
    private val scaledInnedBorder: Int = getDensitySize(1)

    /**
     * These hold the colors chosen by the last prepareColors call; the starting values are the
     * open-stand colors.
     */
    private var borderColor = ContextCompat.getColor(context, R.color.bikeBorder)
    private var contentColor = ContextCompat.getColor(context, R.color.bikeBackground)

    private val creditCardBitmap = ContextCompat.getDrawable(
        context,
        R.drawable.ic_credit_card_16dp
    )!!

    init {
        // Runs after the base class init, so textColor already holds the theme's primary text
        // color. The base class sets this paint's size to 14 sp whenever it measures or draws text
        // with it.
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            textSize = getScaledSize(12f)
            color = textColor
            isFakeBoldText = false
        }
    }

    /**
     * Joins the plural strings for the bike and slot counts with FormatUtils.formatWithDot; a null
     * stand yields the no-data string instead, and measuring and drawing both call this so they
     * use the same text.
     */
    private fun getDetailedContent(bike: Bike?): CharSequence {
        val resources = context.resources
        return bike?.let { stand ->
            val bikes = resources.getQuantityString(
                R.plurals.format_bikes_remainingBikes,
                stand.bikes,
                stand.bikes
            )
            val stands = resources.getQuantityString(
                R.plurals.format_bikes_remainingSlots,
                stand.stands,
                stand.stands
            )
            FormatUtils.formatWithDot(bikes, stands)
        } ?: resources.getString(R.string.ui_error_noData)
    }

    override fun drawDetailedContent(item: Bike?, content: Nothing?, canvas: Canvas, bounds: RectF) {
        bounds.round(tempRect)
        drawText(
            canvas,
            getDetailedContent(item).toString(),
            tempRect,
            textPaint
        )
    }

    override fun drawDefaultContent(item: Bike?, content: Nothing?, canvas: Canvas, bounds: RectF) {
        prepareColors(item)

        // Uses the width for both right and bottom, so the wedge is drawn in a square and stays
        // circular; the square is inset by the ring width plus the inner gap.
        tempRectF.set(
            scaledRadiusBorder.toFloat() + scaledInnedBorder,
            scaledRadiusBorder.toFloat() + scaledInnedBorder,
            bounds.width() - scaledRadiusBorder - scaledInnedBorder,
            bounds.width() - scaledRadiusBorder - scaledInnedBorder
        )

        paint.color = Color.WHITE
        canvas.drawCircle(scaledRadius.toFloat(), scaledRadius.toFloat(), scaledRadius.toFloat(), paint)
        paint.color = borderColor
        canvas.drawCircle(scaledRadius.toFloat(), scaledRadius.toFloat(), scaledRadius.toFloat() - scaledRadiusBorder, paint)

        // Share of free stands, full circle when there is no data
        val occupationRate = item?.let {
            // coerceAtLeast(1) keeps the division defined when both counts are zero, which gives a
            // rate of 0 and no wedge; 3 stands and 1 bike give 3 / 4 = 0.75.
            it.stands.toFloat() / (it.stands + it.bikes).coerceAtLeast(1)
        } ?: 1f

        // A rate of 0.75 becomes 270 degrees; the arc starts at the top (-90) and the negative
        // sweep runs counterclockwise, filled as a pie slice from the center because useCenter is
        // true.
        val angle = (360 * occupationRate).roundToInt()
        paint.color = contentColor
        canvas.drawArc(tempRectF, -90f, -angle.toFloat(), true, paint)
    }

    private fun prepareColors(bike: Bike?) {
        // Any status other than OPEN, and a null bike, get the invalid colors.
        if (bike?.status == Bike.Status.OPEN) {
            borderColor = ContextCompat.getColor(context, R.color.bikeBorder)
            contentColor = ContextCompat.getColor(context, R.color.bikeBackground)
        } else {
            borderColor = ContextCompat.getColor(context, R.color.invalidBorder)
            contentColor = ContextCompat.getColor(context, R.color.invalidBackground)
        }
    }

    override fun getIcon(item: Bike?, content: Nothing?): Drawable? {
        // Only a banking flag of exactly true shows the icon; a null item or a false flag returns
        // null, which the base class treats as an empty icon area.
        return if (item?.banking == true) {
            creditCardBitmap
        } else {
            null
        }
    }

    override fun getContentBounds(item: Bike?, content: Nothing?, bounds: RectF) {
        getTextBounds(getDetailedContent(item).toString(), textBounds, textPaint)
        bounds.set(textBounds)
    }

    companion object
}
