/*
 * Places the body, the sheet and the top bar in that order, so each one draws above the one placed
 * before it. The body and top bar sit at the origin, the sheet sits at the given offset, and null
 * placeables are skipped.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.ui.layout.Placeable

private fun Placeable.PlacementScope.BottomSheetScaffoldPlacement(
    bodyPlaceable: Placeable?,
    sheetPlaceable: Placeable?,
    sheetOffsetX: Int,
    sheetOffsetY: Int,
    topBarPlaceable: Placeable?
) {
    bodyPlaceable?.let { it.placeRelative(0, 0) }
    sheetPlaceable?.let { it.placeRelative(sheetOffsetX, sheetOffsetY) }
    topBarPlaceable?.let { it.placeRelative(0, 0) }
}
