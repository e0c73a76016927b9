/*
 * Holds composable lambdas stored as values so the alert detail screen can take them as
 * parameters: placeholder text for the reply field and a send icon. The preview lambda builds the
 * screen from a view state holding forecastAlert, with every callback left empty.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.garvotia.R
import net.garvotia.alerts.ui.dashboard.AlertDetailViewState
import net.garvotia.core.ui.theme.AzureDimens

/**
 * The text comes from string resources, so it follows the device locale; onSurfaceVariant with
 * bodySmall keeps it muted beside the typed reply.
 */
internal val replyPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.ui_alerts_reply_placeholder),
        modifier = Modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The auto-mirrored icon flips in right-to-left layouts, and the null content description means
 * screen readers give it no label of its own.
 */
internal val sendIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        null,
        modifier = Modifier.padding(AzureDimens.Padding.medium)
    )
}

// Preview of the detail screen with sample data and no-op callbacks
internal val alertDetailScreenPreview: @Composable () -> Unit = {
    AlertDetailScreen(
        uiState = AlertDetailViewState(alert = forecastAlert),
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {}
    )
}
