/*
 * Parses color strings, falling back to light gray, and makes a paler, brighter variant of a
 * color.
 */
package net.garvotia.core.domain

import android.graphics.Color

object ColorUtils {
    private const val BLANK = Color.LTGRAY

    fun getLighterColor(color: Int): Int {
        return getLighterColor(color, 1.4f)
    }

    fun parseColor(color: String?): Int {
        return try {
            Color.parseColor(color ?: return BLANK)
        } catch (e: IllegalArgumentException) {
            BLANK
        }
    }

    private fun getLighterColor(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Saturation drops to 20% of its value, while brightness is multiplied by the factor,
        // which is 1.4 from the public overload.
        hsv[1] = hsv[1] * 0.2f
        hsv[2] = hsv[2] * factor
        return Color.HSVToColor(hsv)
    }
}
