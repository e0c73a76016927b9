/*
 * Invoking this returns the route codes the alerts repository reports as disturbed.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.alerts.data.AlertsRepository

class LoadDisturbedRouteCodes(private val alertsRepository: AlertsRepository) {
    operator fun invoke(): List<String> = alertsRepository.getDisturbedRouteCodes()
}
