/*
 * Calls the top bar slot, passing it the sheet state so the bar can read it.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable

@Composable
private fun BottomSheetScaffoldTopBarContent(
    topAppBar: @Composable (BottomSheetState) -> Unit,
    bottomSheetState: BottomSheetState
) {
    topAppBar(bottomSheetState)
}
