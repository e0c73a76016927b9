/*
 * Bundles one Route, Direction and Stop as read-only values. As a plain class, its equality is by
 * identity.
 */
package net.garvotia.alerts.data.model

import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop

class Nearby(
    val route: Route,
    val direction: Direction,
    val stop: Stop,
)
