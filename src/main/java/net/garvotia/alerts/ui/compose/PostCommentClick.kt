/*
 * Passes the comment string captured at construction to the post callback, then clears focus
 * through the FocusManager.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.ui.focus.FocusManager

private class PostCommentClick(
    private val onAlertCommentPostClick: (String) -> Unit,
    private val comment: String,
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        onAlertCommentPostClick(comment)
        focusManager.clearFocus()
    }
}
