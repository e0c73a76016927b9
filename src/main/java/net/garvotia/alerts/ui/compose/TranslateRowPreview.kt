/*
 * Composable lambda that lays out the translate row: the Translate icon at button-icon size and
 * the localized "translate" label. It uses the same spacing, alignment, tint and text style as
 * ReportInappropriateRow, so the two rows look alike in a menu.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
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

/**
 * Preview of the translate row, where the icon and label sit top-aligned with the theme's large
 * spacing between them.
 */
private val TranslateRowPreview = @Composable {
    // Top alignment keeps the icon level with the label's first line, even when a long translation
    // wraps the label onto more lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
        verticalAlignment = Alignment.Top,
    ) {
        // Sized like a button icon; the empty content description leaves the label text to
        // describe the row.
        Icon(
            imageVector = Icons.Default.Translate,
            modifier = Modifier.size(ButtonDefaults.IconSize),
            contentDescription = "",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The label uses bodyMedium in the default text color, while the icon beside it uses the
        // weaker onSurfaceVariant tint.
        Text(
            text = stringResource(R.string.ui_translate),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
