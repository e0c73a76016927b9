/*
 * Models the dashboard screen state as a closed set of cases: a loading marker, a wrapped failure,
 * or a successful snapshot.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.RouteEntity

/**
 * Etats possibles du DashboardViewModel
 */
sealed class DashboardTrafficViewState {
    object Loading : DashboardTrafficViewState()

    data class Error(val error: Throwable) : DashboardTrafficViewState()
    /**
     * Only lastUpdateTimestamp is required, so a success with no data still holds empty lists and
     * a null selectedRoute.
     */
    data class Success(val lastUpdateTimestamp: Long,
                       val disturbedRouteEntities: List<RouteEntity> = emptyList(),
                       val selectedRoute: RouteEntity? = null,
                       val instantAlerts: List<Alert> = emptyList(),
                       val ongoingAlerts: List<Alert> = emptyList(),
                       val comingAlerts: List<Alert> = emptyList()) : DashboardTrafficViewState()
}
