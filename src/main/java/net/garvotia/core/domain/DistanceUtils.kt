/*
 * Shows metres below 1000, kilometres with one comma decimal below 10000, and whole kilometres
 * above that.
 */
package net.garvotia.core.domain

import kotlin.math.absoluteValue
import kotlin.math.pow

object DistanceUtils {

    fun formatDist(dist: Float): String =
        when {
            dist < 1000 -> "${dist.toInt()} m"
            dist < 10000 -> "${formatDec(dist / 1000f, 1)} km"
            else -> "${(dist / 1000).toInt()} km"
        }

    private fun formatDec(value: Float, figures: Int): String {
        val dec = 10.0.pow(figures).toInt()
        val integerPart = value.toInt()
        // For 2500 m the value is 2.5, and 25 % 10 gives 5, so the text is "2,5".
        val decimalPart = ((value * dec).toInt() % dec).absoluteValue
        return "$integerPart,$decimalPart"
    }
}
