/*
 * Returns a grid item lambda that renders routes[index] as a checkable cell, checked when the
 * route is in selectedRoutes.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import net.garvotia.routes.data.model.Route

/**
 * Behaves like RoutesGridRouteItems but reads from routes, so an index outside routes throws when
 * the cell composes.
 */
internal fun RoutesGridSectionItems(
    routes: List<Route>,
    selectedRoutes: List<Route>,
    onRouteClick: (Route) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val route = routes[index]
    val isBanned = route in selectedRoutes

    RouteGridItem(
        route = route,
        isChecked = isBanned,
        onClick = onRouteClick,
    )
}
