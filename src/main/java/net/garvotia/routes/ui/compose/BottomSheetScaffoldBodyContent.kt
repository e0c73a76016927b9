/*
 * Builds the body's content padding and passes it to the body slot. The top padding equals the top
 * bar height, and the bottom padding depends on the sheet state. Both are converted from pixels to
 * Dp with the measure scope's density.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeMeasureScope

import kotlin.math.roundToInt

@Composable
private fun SubcomposeMeasureScope.BottomSheetScaffoldBodyContent(
    topBarHeight: Int,
    layoutHeight: Int,
    bottomSheetPeekHeightPx: Int,
    bottomSheetState: BottomSheetState,
    body: @Composable (PaddingValues) -> Unit
) {
    // Calculate bottom padding based on sheet state
    val bottomPadding = if (bottomSheetState.isCollapsed) {
        // A collapsed sheet reserves only its peek height. Otherwise half the layout height is
        // reserved, so a layoutHeight of 1001 px gives 500.5, which rounds to 501 px.
        bottomSheetPeekHeightPx
    } else {
        (layoutHeight / 2f).roundToInt()
    }

    body(
        PaddingValues(
            top = topBarHeight.toDp(),
            bottom = bottomPadding.toDp()
        )
    )
}
