/*
 * Wraps a route selection callback as a no-argument action that always passes null.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.RouteEntity

private class RoutesFlowRowSelectRoute(
    private val onRouteSelect: (RouteEntity?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRouteSelect(null)
    }
}
