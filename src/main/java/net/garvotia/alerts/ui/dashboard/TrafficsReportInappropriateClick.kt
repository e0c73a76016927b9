/*
 * Binds an alert and a context to an inappropriate-report callback, so one call reports the alert
 * and then shows a toast.
 */
package net.garvotia.alerts.ui.dashboard

import android.content.Context

import net.garvotia.alerts.data.model.Alert

private class TrafficsReportInappropriateClick(
    private val onReportAsInappropriateClick: (Alert) -> Unit,
    private val alert: Alert,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        onReportAsInappropriateClick(alert)
        // Runs after the callback, so if the callback throws, no toast is shown.
        showBigToast(context)
    }
}
