/*
 * An event telling the route screen to centre on the user's position, with the nearest stop's
 * index.
 */
package net.garvotia.routes.ui.compose

sealed class RouteScreenEvent {
    class CenterUserPositionEvent(val nearestStopIndex: Int) : RouteScreenEvent()
}
