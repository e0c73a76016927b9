/*
 * Click handler that reports its bound comment as inappropriate through the callback, then shows
 * showBigToast with the stored context.
 */
package net.garvotia.alerts.ui.compose

import android.content.Context

import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.ui.dashboard.showBigToast

private class CommentReportAsInappropriateClick(
    private val onCommentReportAsInappropriateClick: (AlertCommentView) -> Unit,
    private val alertCommentView: AlertCommentView,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onCommentReportAsInappropriateClick(alertCommentView)
        // The toast comes only after the callback returns, so a callback that throws skips it.
        showBigToast(context)
    }
}
