/*
 * Loads a direction's map data: stops, inactive stops, bounds, polylines and path measures are
 * each computed on the IO dispatcher in turn, then written to uiState in a single copy before
 * routes load.
 */
package net.garvotia.routes.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garvotia.directions.data.model.Direction
import timber.log.Timber

internal suspend fun RouteViewModel.loadStops(direction: Direction) {
    Timber.d("Loading stops for $direction…")
    val stops = withContext(Dispatchers.IO) {
        stopsDatabaseGateway.getStops(direction.id)
    }

    val inactiveStops = withContext(Dispatchers.IO) {
        fetchInactiveStops(direction)
    }

    val bounds = withContext(Dispatchers.IO) {
        computeBounds(stops)
    }

    Timber.d("Loading polylines for $direction…")
    val polylines = withContext(Dispatchers.IO) {
        fetchPolylines(direction)
    }
    val pathMeasure = withContext(Dispatchers.IO) {
        computePathMeasures(polylines)
    }
    // One copy replaces all these fields together; nearestStop uses the last known location at
    // this moment.
    uiState = uiState.copy(
        stops = stops,
        inactiveStops = inactiveStops,
        nearestStop = findNearestStop(stops, locationRepository.getLastKnownLocation()),
        bounds = bounds,
        polylines = polylines,
        pathMeasures = pathMeasure,
    )
    loadRoutes(stops)
}
