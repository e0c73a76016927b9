/*
 * Preview that draws the compact Alert card with an unchanged copy of instantAlert, full width
 * with 16dp padding. Each of the six action slots gets its own no-op object from this package.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders Alert with a copy of instantAlert and six no-op actions.
 */
private object InstantAlertCopyPreview {
    /**
     * As an operator invoke, the object is called like a function, InstantAlertCopyPreview(). It
     * must run inside a composition because Alert is composable.
     */
    @Composable
    operator fun invoke() {
        // The alert is passed through copy() with no changed fields; arguments stay positional,
        // matching Alert's parameter order.
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            instantAlert.copy(),
            InstantAlertCopyPreviewOnLikeClick,
            InstantAlertCopyPreviewOnCommentClick,
            InstantAlertCopyPreviewOnTranslateClick,
            InstantAlertCopyPreviewOnShareClick,
            InstantAlertCopyPreviewOnReportAsSpamClick,
            InstantAlertCopyPreviewOnReportAsInappropriateClick,
        )
    }
}
