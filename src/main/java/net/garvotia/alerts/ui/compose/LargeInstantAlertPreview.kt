/*
 * Preview that draws the larger LargeAlert card with instantAlert, full width with 16dp padding.
 * Each of its six callbacks is filled by a dedicated no-op object, for comparison with the compact
 * Alert previews.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders LargeAlert with instantAlert and six no-op actions, so the layout can be inspected
 * without live data.
 */
private object LargeInstantAlertPreview {
    /**
     * The operator invoke makes the object callable as LargeInstantAlertPreview(). It must be
     * called from composable code because LargeAlert is composable.
     */
    @Composable
    operator fun invoke() {
        // Arguments are positional, so the six actions must stay in the order LargeAlert declares
        // its callbacks.
        LargeAlert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            instantAlert,
            LargeInstantAlertPreviewOnLikeClick,
            LargeInstantAlertPreviewOnCommentClick,
            LargeInstantAlertPreviewOnTranslateClick,
            LargeInstantAlertPreviewOnShareClick,
            LargeInstantAlertPreviewOnReportAsSpamClick,
            LargeInstantAlertPreviewOnReportAsInappropriateClick,
        )
    }
}
