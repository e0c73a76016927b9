/*
 * Converts the sheet's offset percent into a top padding proportional to the top bar height. It
 * then forwards that padding, together with the percent, the peek height and the peek slot, to the
 * bottomSheetContent lambda.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Dp

@Composable
private fun SubcomposeMeasureScope.BottomSheetScaffoldSheetPlaceable(
    sheetOffsetYPercent: Float,
    topBarHeight: Int,
    bottomSheetPeekHeightDp: Dp,
    bottomSheetPeek: @Composable () -> Unit,
    bottomSheetContent: @Composable (topPadding: Dp, sheetOffsetYPercent: Float, bottomSheetPeekHeight: Dp, bottomSheetPeek: @Composable () -> Unit) -> Unit
) {
    // For example, a topBarHeight of 160 px at 0.5 gives 80 px, which is then converted to Dp. A
    // percent of 0 gives no padding.
    val sheetOffsetY = (topBarHeight * sheetOffsetYPercent).toDp()

    bottomSheetContent(
        sheetOffsetY,
        sheetOffsetYPercent,
        bottomSheetPeekHeightDp,
        bottomSheetPeek
    )
}
