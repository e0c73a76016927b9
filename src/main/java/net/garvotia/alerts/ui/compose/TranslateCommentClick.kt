/*
 * Binds one comment to the translate callback so invoke can forward it without taking any
 * arguments itself.
 */
package net.garvotia.alerts.ui.compose

import net.garvotia.alerts.data.model.AlertCommentView

private class TranslateCommentClick(
    private val onAlertCommentTranslateClick: (AlertCommentView) -> Unit,
    private val alertCommentView: AlertCommentView
) : () -> Unit {
    override fun invoke() {
        onAlertCommentTranslateClick(alertCommentView)
    }
}
