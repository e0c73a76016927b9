/*
 * Calls the inappropriate-report callback, which takes no arguments, then calls showBigToast with
 * the stored context.
 */
package net.garvotia.alerts.ui.compose

import android.content.Context

import net.garvotia.alerts.ui.dashboard.showBigToast

private class ReportAsInappropriateToast(
    private val onReportAsInappropriateClick: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onReportAsInappropriateClick()
        showBigToast(context)
    }
}
