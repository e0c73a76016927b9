/*
 * Preview that draws the compact Alert card with serviceAlert, full width with 16dp padding. Each
 * of the six action slots gets its own no-op object, so this can be compared with the instantAlert
 * previews.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders Alert with serviceAlert instead of instantAlert, with six no-op actions.
 */
private object ServiceAlertPreview {
    /**
     * The operator invoke makes the object callable as ServiceAlertPreview(). It composes Alert,
     * so it can only run inside a composition.
     */
    @Composable
    operator fun invoke() {
        // Positional arguments: the six actions must follow the order of Alert's callback
        // parameters.
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            serviceAlert,
            ServiceAlertPreviewOnLikeClick,
            ServiceAlertPreviewOnCommentClick,
            ServiceAlertPreviewOnTranslateClick,
            ServiceAlertPreviewOnShareClick,
            ServiceAlertPreviewOnReportAsSpamClick,
            ServiceAlertPreviewOnReportAsInappropriateClick,
        )
    }
}
