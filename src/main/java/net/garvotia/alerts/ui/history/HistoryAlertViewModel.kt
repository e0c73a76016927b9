/*
 * Specialises the base dashboard alert view model for history.
 */
package net.garvotia.alerts.ui.history

import android.app.Application
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.dashboard.BaseDashboardAlertViewModel

class HistoryAlertViewModel(application: Application) : BaseDashboardAlertViewModel(application) {
    /**
     * Only instant alerts come from the repository; the ongoing and coming overrides below always
     * return empty lists.
     */
    override fun getInstantAlerts(): List<Alert> {
        return alertsRepository.getInstants()
    }

    override fun getOngoingAlerts(): List<Alert> {
        return emptyList()
    }

    override fun getComingAlerts(): List<Alert> {
        return emptyList()
    }
}
