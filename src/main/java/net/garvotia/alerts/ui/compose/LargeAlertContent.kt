/*
 * Passes the alert and formatter unchanged to Content with useSummary set to false, and adds
 * AzureDimens.Padding.large of padding above and below.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.domain.AlertFormatter
import net.garvotia.core.ui.theme.AzureDimens

@Composable
fun LargeAlertContent(
    alert: Alert,
    alertFormatter: AlertFormatter,
) {
    Content(
        modifier = Modifier.padding(
            vertical = AzureDimens.Padding.large,
        ),
        alert = alert,
        useSummary = false,
        alertFormatter = alertFormatter,
    )
}
