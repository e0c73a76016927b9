/*
 * Binds an alert and a context to a spam-report callback, so one call reports the alert and then
 * shows a toast.
 */
package net.garvotia.alerts.ui.dashboard

import android.content.Context

import net.garvotia.alerts.data.model.Alert

private class TrafficsReportSpamClick(
    private val onReportAsSpamClick: (Alert) -> Unit,
    private val alert: Alert,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        onReportAsSpamClick(alert)
        // Runs after the callback, so if it throws, no toast is shown.
        showBigToast(context)
    }
}
