/*
 * Builds the grid cell content for one suggested route, looked up by index and shown checked when
 * it appears in selectedRoutes.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import net.garvotia.routes.data.model.Route

/**
 * The index must lie within suggestions; membership uses equals on each entry of selectedRoutes.
 */
internal fun RoutesGridRouteItems(
    suggestions: List<Route>,
    selectedRoutes: List<Route>,
    onRouteClick: (Route) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val route = suggestions[index]
    val isBanned = route in selectedRoutes

    RouteGridItem(
        route = route,
        isChecked = isBanned,
        onClick = onRouteClick,
    )
}
