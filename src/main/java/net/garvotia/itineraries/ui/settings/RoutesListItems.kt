/*
 * Builds the list row lambda for one route of a section, looked up by index and checked when
 * selectedRoutes contains it.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.garvotia.routes.data.model.Route

/**
 * showDivider is true only for the final index; with three routes, only index 2 passes true and
 * indexes 0 and 1 pass false.
 */
internal fun RoutesListItems(
    routes: List<Route>,
    selectedRoutes: List<Route>,
    onRouteClick: (Route) -> Unit,
    contentPaddingValues: PaddingValues,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val route = routes[index]
    val isBanned = route in selectedRoutes

    RouteListItem(
        route = route,
        isChecked = isBanned,
        onClick = onRouteClick,
        contentPaddingValues = contentPaddingValues,
        showDivider = index == routes.size - 1,
    )
}
