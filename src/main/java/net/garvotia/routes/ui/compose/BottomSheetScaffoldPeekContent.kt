/*
 * Invokes the supplied peek slot, adding no layout or state.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable

@Composable
private fun BottomSheetScaffoldPeekContent(
    bottomSheetPeek: @Composable () -> Unit
) {
    bottomSheetPeek()
}
