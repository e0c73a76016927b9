/*
 * Shows the peek area by passing the held view state and the direction-change callback to
 * PeekContent.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable

import net.garvotia.directions.data.model.Direction

private class LargeRoutePeek(
    private val viewState: RouteViewState,
    private val onDirectionChange: (Direction) -> Unit
) {
  @Composable
  operator fun invoke() {
    PeekContent(viewState = viewState, onDirectionChange = onDirectionChange)
  }
}
