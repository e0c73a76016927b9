/*
 * Maps integer route decoration codes to drawable resource ids for display.
 */
package net.garvotia.core.ui.compose

import androidx.annotation.DrawableRes
import net.garvotia.R

object RouteDecoration {
    const val DECORATION_NONE = 0
    const val DECORATION_NIGHT = 1
    const val DECORATION_AIRPORT = 2
    const val DECORATION_FERRY = 3
    const val DECORATION_TER = 4
    /**
     * The only negative code; it shows the generic more icon.
     */
    const val DECORATION_OVERFLOW = -1

    /**
     * Return the [DrawableRes] for a given decoration.
     */
    @DrawableRes
    fun getDecorationResId(decoration: Int?) = when (decoration) {
        // DECORATION_NONE, null and unlisted codes return null, so callers must handle no icon;
        // for example 2 yields ic_route_airport.
        DECORATION_OVERFLOW -> R.drawable.ic_more
        DECORATION_NIGHT -> R.drawable.ic_route_night
        DECORATION_AIRPORT -> R.drawable.ic_route_airport
        DECORATION_FERRY -> R.drawable.ic_route_ferry
        DECORATION_TER -> R.drawable.ic_route_ter
        else -> null
    }
}
