package net.garvotia.alerts.ui.compose

import android.content.Context

/**
 * Runs the report callback, then shows the confirmation toast on the given context.
 */
private class ReportAsSpamToast(
    private val onReportAsSpamClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onReportAsSpamClick()
        showBigToast(context)
    }
}
