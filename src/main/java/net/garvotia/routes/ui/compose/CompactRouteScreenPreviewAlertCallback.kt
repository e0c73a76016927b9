/*
 * Holds a private callback that takes an Alert and does nothing with it.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.alerts.data.model.Alert

private val CompactRouteScreenPreviewAlertCallback: (Alert) -> Unit = {}
