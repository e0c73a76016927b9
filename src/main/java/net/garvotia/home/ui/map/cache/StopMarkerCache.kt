/*
 * Builds stop markers whose look depends on the routes that serve the equipment, leaving out one
 * optional route. The routes are read from the database inside createMarker, which MarkerCache
 * runs either on its worker thread or in getOrCreate.
 */
package net.garvotia.home.ui.map.cache

import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.MarkerBuilder
import net.garvotia.home.ui.map.builder.StopMarkerBuilder
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route

class StopMarkerCache<T: Equipment> @JvmOverloads constructor(
    private val markerBuilder: StopMarkerBuilder<T>,
    private val excludedRoute: Route? = null,
): MarkerCache<T>() {

    private val routesDatabaseGateway = RoutesDatabaseGateway()

    override fun createMarker(equipment: T): MarkerBuilder.MarkerResult {
        val routes = routesDatabaseGateway.getRoutesByEquipment(equipment.id)
            .filterNot { it == excludedRoute }
            .distinctBy { if (it.decoration == RouteDecoration.DECORATION_NONE) it.id else it.decoration }

        return markerBuilder.createMarker(equipment.name, equipment, routes)
    }

}
