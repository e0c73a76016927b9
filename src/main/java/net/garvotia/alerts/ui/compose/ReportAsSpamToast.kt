/*
 * Calls the spam-report callback, which takes no arguments, and then calls showBigToast with the
 * stored context.
 */
package net.garvotia.alerts.ui.compose

import android.content.Context

import net.garvotia.alerts.ui.dashboard.showBigToast

private class ReportAsSpamToast(
    private val onReportAsSpamClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onReportAsSpamClick()
        showBigToast(context)
    }
}
