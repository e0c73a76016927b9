/*
 * Invokes the supplied drag-handle slot, adding no layout or state.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable

@Composable
private fun BottomSheetScaffoldDragHandleContent(
    bottomSheetDragHandle: @Composable () -> Unit
) {
    bottomSheetDragHandle()
}
