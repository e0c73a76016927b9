/*
 * Draws a route badge on top of IconDrawable: a background tint plus either a decoration icon or
 * the route letter in a branded bold font. setRoute chooses between the two. Whenever a letter is
 * set or the bounds change, the text size is recalibrated to fit the square inscribed in the
 * badge's circle. draw lets the superclass paint first, then centers the letter over it.
 */
package net.garvotia.routes.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import net.garvotia.R
import net.garvotia.routes.data.model.Route
import kotlin.math.roundToInt

/**
 * Affiche une ligne.
 *
 * @param context Contexte.
 * @param backgroundTint Couleur de fond.
 */
class RouteDrawable(context: Context, @ColorInt backgroundTint: Int, routeLetter: String?, @DrawableRes route_iconId: Int) :
        IconDrawable(context, backgroundTint, route_iconId, Color.WHITE) {

	private val textPaint: TextPaint
	private val textBounds: Rect
	private val tempRect: Rect
	private val innerCircleBounds = Rect()

	constructor(context: Context, route: Route) : this(context, route.backColor, route.letter, Route.getDecorationResId(route.decoration))

	/**
	 * This must stay declared before the init block. Property initializers run in declaration
	 * order, so placing it after would reset the letter to null once setRoute had set it.
	 */
	private var routeLetter: String? = null

	init {
		val textAppearanceResId = R.style.RouteDrawable

		// Reads the RouteDrawable style. textFontWeight defaults to -1 when absent, which
		// getTypeface takes as no explicit weight.
		val array = context.obtainStyledAttributes(textAppearanceResId, intArrayOf(android.R.attr.textStyle, android.R.attr.textFontWeight))
		val textStyle = array.getInt(0, Typeface.BOLD)
		val fontWeight = array.getInt(1, -1)
		array.recycle()

		val textFont = getTypeface(context, R.font.branded_bold, textStyle, fontWeight)

		textBounds = Rect()
		tempRect = Rect()
		textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
		textPaint.color = foregroundTint
		textPaint.typeface = textFont
		textPaint.setFontFeatureSettings("tnum")

		setRoute(context, backgroundTint, routeLetter, route_iconId)
	}

	private fun getTypeface(context: Context, @FontRes fontId: Int, style: Int, weight: Int): Typeface {
		return if (fontId != 0) {
			return try {
				val baseTypeface = ResourcesCompat.getFont(context, fontId)

				// Since we have the framework Typeface already, we just need to specialize it
				return when {
					// Numeric weights need API 28; otherwise only the textStyle flags apply, and
					// any failure to load the font falls back to the default typeface.
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && weight != -1 -> Typeface.create(baseTypeface, weight, false)
					else -> Typeface.create(baseTypeface, style)
				}
			} catch (t: Exception) {
				Typeface.defaultFromStyle(style)
			}
		} else {
			Typeface.defaultFromStyle(style)
		}
	}

	fun setRoute(context: Context, route: Route) {
		@DrawableRes val route_iconId = Route.getDecorationResId(route.decoration)

		setRoute(context, route.backColor, route.letter, route_iconId)
	}

	fun setRoute(context: Context, @ColorInt backgroundTint: Int, routeLetter: String?, @DrawableRes route_iconId: Int) {
		// An icon id of 0 means no decoration, so the letter is drawn. With an icon, the letter is
		// cleared and draw skips the text.
		if (route_iconId == 0) {
			this.routeLetter = routeLetter
			calibrateTextSize(textPaint, routeLetter, innerBounds)
			setIconDrawable(null)
		} else {
			this.routeLetter = null
			setIconResId(context, route_iconId)
		}

		setBackgroundColor(backgroundTint)
	}

	override fun onBoundsChange(bounds: Rect) {
		super.onBoundsChange(bounds)

		calibrateTextSize(textPaint, routeLetter, innerBounds)

		// For a width of 100, the inscribed square is 71 and is offset by (100 - 71) / 2 = 14 on
		// both axes.
		val maxInnerBoundSize = getMaxInnerBoundSize(bounds)
		val offset = ((bounds.width() - maxInnerBoundSize) / 2f).toInt()
		innerCircleBounds.set(0, 0, maxInnerBoundSize, maxInnerBoundSize)
		innerCircleBounds.offset(offset, offset)
	}

	private fun calibrateTextSize(textPaint: TextPaint, text: String?, bounds: Rect) {
		if (text == null) {
			return
		}

		// Adjust size to have text that fills bounds.
		val textTmp = if (text.length < 3) "123" else text

		val maxWidth = getMaxInnerBoundSize(this.bounds).toFloat()

		textPaint.setTextSize(10f)
		// Scales linearly from a measurement at size 10, e.g. a sample width of 20 at size 10 and
		// a max width of 71 give size 35.5.
		textPaint.setTextSize(10f * (maxWidth / textPaint.measureText(textTmp)))
	}

	private fun getMaxInnerBoundSize(bounds: Rect): Int {
		return (Math.sqrt(2.0) * bounds.width() / 2f).roundToInt()
	}

	override fun draw(canvas: Canvas) {
		super.draw(canvas)

		if (routeLetter == null) {
			return
		}

		tempRect.set(bounds)

		textPaint.getTextBounds(routeLetter, 0, routeLetter!!.length, textBounds)

		// The text is centered horizontally by its measured advance. The baseline sits half the
		// glyph height below center, e.g. center 50 and height 20 give y 60.
		val x = tempRect.centerX() - textPaint.measureText(routeLetter) / 2f
		val y = tempRect.centerY() + textBounds.height() / 2f
		canvas.drawText(routeLetter!!, x, y, textPaint)
	}
}
