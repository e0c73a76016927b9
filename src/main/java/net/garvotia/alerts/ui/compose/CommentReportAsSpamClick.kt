/*
 * Click handler that reports its bound comment as spam through the callback, then shows
 * showBigToast with the stored context.
 */
package net.garvotia.alerts.ui.compose

import android.content.Context

import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.ui.dashboard.showBigToast

private class CommentReportAsSpamClick(
    private val onCommentReportAsSpamClick: (AlertCommentView) -> Unit,
    private val alertCommentView: AlertCommentView,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        onCommentReportAsSpamClick(alertCommentView)
        // Runs after the callback, so if the callback throws, no toast appears.
        showBigToast(context)
    }
}
