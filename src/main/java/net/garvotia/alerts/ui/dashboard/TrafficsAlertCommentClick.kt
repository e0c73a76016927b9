/*
 * Binds one alert to a comment callback, giving a no-argument action that forwards that alert.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert

private class TrafficsAlertCommentClick(
    private val onAlertCommentClick: (Alert) -> Unit,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        onAlertCommentClick(alert)
    }
}
