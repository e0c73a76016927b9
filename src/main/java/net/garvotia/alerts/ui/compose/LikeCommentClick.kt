/*
 * Binds one comment to the like callback so it can serve as a click handler that takes no
 * arguments.
 */
package net.garvotia.alerts.ui.compose

import net.garvotia.alerts.data.model.AlertCommentView

private class LikeCommentClick(
    private val onAlertCommentLikeClick: (AlertCommentView) -> Unit,
    private val alertCommentView: AlertCommentView
) : () -> Unit {
    override fun invoke() {
        onAlertCommentLikeClick(alertCommentView)
    }
}
