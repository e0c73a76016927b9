/*
 * Binds one alert to a click callback, so it can run as a no-argument action.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert

private class TrafficsAlertClick(
    private val onAlertClick: (Alert) -> Unit,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        onAlertClick(alert)
    }
}
