/*
 * Supplies a grid header lambda that draws the section title for one route type.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Title padding is fixed at zero both ways, unlike the list header, which takes its padding from
 * the caller.
 */
internal fun RoutesGridSectionTitle(
    type: Int,
): @Composable LazyGridItemScope.() -> Unit = {
    RouteSectionTitle(
        routeType = type,
        contentPaddingValues = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    )
}
