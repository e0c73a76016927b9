/*
 * Binds one alert to a like callback as a no-argument action that forwards that alert.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert

private class TrafficsAlertLikeClick(
    private val onAlertLikeClick: (Alert) -> Unit,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        onAlertLikeClick(alert)
    }
}
