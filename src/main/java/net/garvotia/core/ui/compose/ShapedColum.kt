/*
 * Wraps caller content in a Surface with the theme's large shape and stacks it vertically, passing
 * the theme's surfaceContainer color to the content to use for separators.
 */
package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ShapedColum(
        modifier: Modifier = Modifier,
        content: @Composable (ColumnScope.(separatorColor: Color) -> Unit)
) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.large) {
        // Column has no background, so the 2dp gaps from spacedBy show the Surface color between
        // children.
        Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
        ) { content(this, 
            MaterialTheme.colorScheme.surfaceContainer) }
    }
}
