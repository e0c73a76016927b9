package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val baseBottomSheetLambda1 = @Composable {
    BaseDragHandle()
}

/**
 * Public, unlike the first lambda, so other files can use it; it draws a 28 by 4 dp box with no
 * content.
 */
val baseBottomSheetLambda2 = @Composable {
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 4.dp)
    )
}
