/*
 * Holds two fixed composable lambdas for the ban-routes screen. The first is a suggestions section
 * title with no padding. The second builds sample data from RoutesDatabaseGateway and shows
 * ItineraryBanRoutesScreen in grid mode. Its selection lives in a remembered state list, so each
 * click makes the screen recompose.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import net.garvotia.R
import net.garvotia.core.ui.compose.SectionTitle
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route

/**
 * Holds fixed composable lambdas.
 */
internal object ItineraryBanRoutesScreenSingletons {
    // <editor-fold desc="Public properties">
    val suggestionsSectionTitle: @Composable (LazyGridItemScope.() -> Unit) = {
        SectionTitle(
            title = stringResource(R.string.ui_itineraries_banRoutes_suggestions),
            contentPaddingValues = PaddingValues(),
        )
    }

    /**
     * Suggestions are the first four routes, or fewer if the gateway returns fewer. The other
     * routes are grouped by type, with the map sorted by type. The click lambda is keyed on the
     * remembered list, so it keeps the same instance across recompositions.
     */
    val banRoutesGridPreview: @Composable (() -> Unit) = {
        val allRoutes = remember { RoutesDatabaseGateway().routes }
        val selectedRoutes = remember { mutableStateListOf<Route>() }
        val suggestedRoutes = allRoutes.take(4)
        val routesMode = ItineraryBanRoutesViewMode.Grid
        val routesGroupedByType =
            allRoutes.groupBy { it.type }.toSortedMap()
        val onRouteClick: (Route) -> Unit = remember(selectedRoutes) {
            { route: Route ->
                if (selectedRoutes.contains(route)) {
                    // This branch toggles a route. Contains and remove use equals, so a route that
                    // equals one already selected is removed rather than added twice.
                    selectedRoutes.remove(route)
                } else {
                    selectedRoutes.add(route)
                }
            }
        }

        ItineraryBanRoutesScreen(
            viewMode = routesMode,
            selectedRoutes = selectedRoutes,
            suggestions = suggestedRoutes,
            routes = routesGroupedByType,
            onRouteClick = onRouteClick,
        )
    }
    // </editor-fold>
}
