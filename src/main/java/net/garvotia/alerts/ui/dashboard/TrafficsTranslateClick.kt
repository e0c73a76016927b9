/*
 * Binds one alert to a translate callback as a no-argument action that forwards that alert.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert

private class TrafficsTranslateClick(
    private val onTranslateClick: (Alert) -> Unit,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        onTranslateClick(alert)
    }
}
