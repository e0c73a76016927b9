/*
 * Binds one alert to a share callback as a no-argument action that forwards that alert.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert

private class TrafficsShareClick(
    private val onShareClick: (Alert) -> Unit,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        onShareClick(alert)
    }
}
