/*
 * Wraps the alerts repository so that invoking this returns all alerts.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.model.Alert

class LoadAllAlerts(private val alertsRepository: AlertsRepository) {
    operator fun invoke(): List<Alert> = alertsRepository.getAll()
}
