/*
 * Renders a list item showing the disturbed routes through RoutesFlowRow, passing the selected
 * route and the click callback on unchanged. Content is an extension on LazyItemScope because
 * animateItemPlacement is reachable only from inside a lazy item's scope.
 */
package net.garvotia.alerts.ui.dashboard

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import net.garvotia.alerts.data.model.RouteEntity

/**
 * Keeps the routes, the selection and the callback as fields, so Content takes no arguments and
 * draws from this state alone.
 */
private class SuccessRoutesItemContent(
    private val disturbedRouteEntities: List<RouteEntity>,
    private val selectedRoute: RouteEntity?,
    private val onRouteClick: (RouteEntity?) -> Unit,
) {
    /**
     * animateItemPlacement is experimental, hence the opt-in; it animates the row when its
     * position in the list changes.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content() {
        RoutesFlowRow(
            modifier = Modifier.animateItemPlacement(),
            routeEntities = disturbedRouteEntities,
            selectedRoute = selectedRoute,
            onRouteSelect = onRouteClick,
        )
    }
}
