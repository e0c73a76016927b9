package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders Alert with a copy of instantAlert and six no-op actions.
 */
private object AlertPreview2 {
    @Composable
    operator fun invoke() {
        // The alert is passed through copy() with no changed fields; arguments stay positional,
        // matching Alert's parameter order.
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            instantAlert.copy(),
            AlertPreview2Action1,
            AlertPreview2Action2,
            AlertPreview2Action3,
            AlertPreview2Action4,
            AlertPreview2Action5,
            AlertPreview2Action6,
        )
    }
}
