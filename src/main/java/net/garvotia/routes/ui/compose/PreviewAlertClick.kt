/*
 * Alert callback that does nothing with the alert it receives.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.alerts.data.model.Alert

private object PreviewAlertClick : (Alert) -> Unit {
    override fun invoke(alert: Alert) {
    }
}
