/*
 * Binds one comment to the share callback so it can serve as a click handler that takes no
 * arguments.
 */
package net.garvotia.alerts.ui.compose

import net.garvotia.alerts.data.model.AlertCommentView

private class ShareCommentClick(
    private val onAlertCommentShareClick: (AlertCommentView) -> Unit,
    private val alertCommentView: AlertCommentView
) : () -> Unit {
    override fun invoke() {
        onAlertCommentShareClick(alertCommentView)
    }
}
