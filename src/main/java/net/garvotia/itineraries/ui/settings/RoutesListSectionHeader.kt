/*
 * Produces a list header lambda showing the title for one route type with padding given by the
 * caller.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * type is passed on unchanged as routeType; RouteSectionTitle decides what it shows.
 */
internal fun RoutesListSectionHeader(
    type: Int,
    contentPaddingValues: PaddingValues,
): @Composable LazyItemScope.() -> Unit = {
    RouteSectionTitle(
        routeType = type,
        contentPaddingValues = contentPaddingValues,
    )
}
