/*
 * Restricts the dashboard to bookmarks: route filters come from bookmarked disturbed routes, and
 * the instant-ongoing, forecast-ongoing and forecast-coming alert lists all come from bookmarked
 * repository queries.
 */
package net.garvotia.alerts.ui.dashboard

import android.app.Application

import net.garvotia.alerts.data.model.Alert
import net.garvotia.routes.data.model.Route

class BookmarkedDashboardAlertViewModel(application: Application) : BaseDashboardAlertViewModel(application) {
    override fun getTargetRouteFilters(): List<Route> = routesDatabaseGateway.bookmarkedDisturbedRoutes

    override fun getInstantAlerts(): List<Alert> = alertsRepository.getInstantBookmarkedOngoing()

    override fun getOngoingAlerts(): List<Alert> = alertsRepository.getForecastBookmarkedOngoing()

    override fun getComingAlerts(): List<Alert> = alertsRepository.getForecastBookmarkedComing()
}
