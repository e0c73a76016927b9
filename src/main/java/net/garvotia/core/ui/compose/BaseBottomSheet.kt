/*
 * Compose wrappers give the app one style of Material 3 modal bottom sheet. BaseBottomSheet sets
 * the shape and drag handle and hands its content lambda to ModalBottomSheet. BaseDragHandle draws
 * a translucent pill with dragHandleBar as its fixed-size content.
 */
package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BaseBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When expanded is true the sheet skips the partially expanded state and opens fully;
    // otherwise it may first stop at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = expanded)
    // Keeps the rounded top corners of the large shape but squares the bottom ones, which sit on
    // the screen edge.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        shape = MaterialTheme.shapes.large.copy(
            bottomStart = CornerSize(0f),
            bottomEnd = CornerSize(0f),
        ),
        dragHandle = { BaseDragHandle() },
        content = content,
    )
}

/**
 * Vertical padding of 8 dp on each side gives the 4 dp bar a 20 dp tall touch area.
 */
@Composable
fun BaseDragHandle(
    modifier: Modifier = Modifier,
) {
    // Surface takes the 28 by 4 dp size of its content unless the caller's modifier sets one.
    Surface(
        modifier = modifier.padding(top = 8.dp, bottom = 8.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
        content = dragHandleBar
    )
}

private val dragHandle = @Composable {
    BaseDragHandle()
}

/**
 * Public, unlike dragHandle, so other files can use it; it draws a 28 by 4 dp box with no
 * content.
 */
val dragHandleBar = @Composable {
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 4.dp)
    )
}
