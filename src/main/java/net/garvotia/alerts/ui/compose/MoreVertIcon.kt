/*
 * Draws the vertical three-dot icon at ButtonDefaults.IconSize, tinted with the theme's
 * onSurfaceVariant color so it reads as a secondary control.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds one shared icon lambda in a field, so every caller gets the same instance rather than a
 * new lambda each time.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object MoreVertIcon {
    @JvmField
    val icon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "",
            modifier = Modifier.size(ButtonDefaults.IconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
