package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders Alert with serviceAlert instead of instantAlert, with six no-op actions.
 */
private object AlertPreview3 {
    @Composable
    operator fun invoke() {
        // Positional arguments: the six actions must follow the order of Alert's callback
        // parameters.
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            serviceAlert,
            AlertPreview3Action1,
            AlertPreview3Action2,
            AlertPreview3Action3,
            AlertPreview3Action4,
            AlertPreview3Action5,
            AlertPreview3Action6,
        )
    }
}
