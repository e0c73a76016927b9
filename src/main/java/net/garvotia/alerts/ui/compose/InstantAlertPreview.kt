/*
 * Preview that draws the compact Alert card with instantAlert as is, full width with 16dp padding.
 * Each action slot is filled by a separate singleton no-op object, so the callbacks are the same
 * instances on every recomposition.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the compact Alert with the same instantAlert used by the LargeAlert preview, allowing
 * side-by-side comparison.
 */
private object InstantAlertPreview {
    /**
     * The operator invoke lets the object be called as InstantAlertPreview(). It has to be called
     * from composable code because it composes Alert.
     */
    @Composable
    operator fun invoke() {
        // Positional arguments: reordering the action objects would bind them to different Alert
        // callbacks.
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            instantAlert,
            InstantAlertPreviewOnLikeClick,
            InstantAlertPreviewOnCommentClick,
            InstantAlertPreviewOnTranslateClick,
            InstantAlertPreviewOnShareClick,
            InstantAlertPreviewOnReportAsSpamClick,
            InstantAlertPreviewOnReportAsInappropriateClick,
        )
    }
}
