/*
 * Supplies the daily alert screen with forecast alerts only: instant and ongoing lists are always
 * empty. Coming alerts come from the repository, filtered by route codes read from default shared
 * preferences on every call, so a settings change shows on the next load.
 */
package net.garvotia.alerts.ui.daily

import android.app.Application
import android.preference.PreferenceManager
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.dashboard.BaseDashboardAlertViewModel
import net.garvotia.core.data.database.QueryUtils

class DailyAlertViewModel(
    private val application: Application
) : BaseDashboardAlertViewModel(application) {

    override fun getInstantAlerts(): List<Alert> = emptyList()

    override fun getOngoingAlerts(): List<Alert> = emptyList()

    override fun getComingAlerts(): List<Alert> {
        val followedRouteCodes = getFollowedRouteCodes()
        val followedRouteCodesStr = QueryUtils.join(",", followedRouteCodes)
        return alertsRepository.getForecastsForDailyAlert(followedRouteCodesStr)
    }

    /**
     * Returns null when the route preference was never saved, and that null goes on to
     * QueryUtils.join.
     */
    private fun getFollowedRouteCodes(): Set<String>? {
        return PreferenceManager.getDefaultSharedPreferences(application)
            .getStringSet(
                application.getString(R.string.settings_trafficNotificationRoutes),
                null
            )
    }

}
