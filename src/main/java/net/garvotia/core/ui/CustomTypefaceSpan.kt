/*
 * Replaces the paint's typeface for both drawing and measuring, so layout and rendering agree, and
 * fakes bold or italic when the old typeface had that style and the new one lacks it.
 */
package net.garvotia.core.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(private val newType: Typeface, family: String? = null) : TypefaceSpan(family) {

	override fun updateDrawState(ds: TextPaint) {
		applyCustomTypeFace(ds, newType)
	}

	override fun updateMeasureState(paint: TextPaint) {
		applyCustomTypeFace(paint, newType)
	}

	companion object {
		private fun applyCustomTypeFace(paint: Paint, typeface: Typeface) {
			val oldStyle = paint.typeface?.style ?: 0
			// Style bits the old typeface had but the new one lacks, e.g. old BOLD_ITALIC (3) and
			// new ITALIC (2) give 3 and not 2 = 1, so only fake bold is applied.
			val fake = oldStyle and typeface.style.inv()
			if (fake and Typeface.BOLD != 0) {
				paint.isFakeBoldText = true
			}
			if (fake and Typeface.ITALIC != 0) {
				paint.textSkewX = -0.25f
			}
			paint.typeface = typeface
		}
	}
}
