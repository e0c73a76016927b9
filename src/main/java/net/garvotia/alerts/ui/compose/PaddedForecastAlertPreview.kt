/*
 * Renders Alert for forecastAlert at full width with 16 dp padding. Its six click handlers are the
 * no-op lambdas held by sibling singleton objects, so each composition gets the same handler
 * instances.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName", "LocalVariableName")
internal object PaddedForecastAlertPreview {
    /**
     * Alert's arguments are positional, so the handler order must match its parameter order;
     * fillMaxWidth comes before padding, so the 16 dp inset sits inside the full width.
     */
    @JvmField
    val content: @Composable () -> Unit = {
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            forecastAlert,
            PaddedForecastAlertPreviewOnLikeClick.callback,
            PaddedForecastAlertPreviewOnCommentClick.callback,
            PaddedForecastAlertPreviewOnTranslateClick.callback,
            PaddedForecastAlertPreviewOnShareClick.callback,
            PaddedForecastAlertPreviewOnReportAsSpamClick.callback,
            PaddedForecastAlertPreviewOnReportAsInappropriateClick.callback,
        )
    }
}
