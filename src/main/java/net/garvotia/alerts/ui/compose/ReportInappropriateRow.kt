/*
 * Draws a static row that pairs a flag icon with the localized report-as-inappropriate label,
 * styled from the current MaterialTheme.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens

@Suppress("FunctionName", "LocalVariableName")
internal object ReportInappropriateRow {
    /**
     * The children are spaced by AzureDimens.Padding.large and top-aligned, so a label that wraps
     * onto several lines keeps the icon level with its first line.
     */
    @JvmField
    val content: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Sized to ButtonDefaults.IconSize and tinted onSurfaceVariant so it matches button
            // icons in the active theme.
            Icon(
                imageVector = Icons.Default.Flag,
                contentDescription = "",
                modifier = Modifier.size(ButtonDefaults.IconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The label comes from string resources, so it follows the device locale.
            Text(
                text = stringResource(R.string.ui_alerts_report_inappropriate),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
