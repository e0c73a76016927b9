/*
 * Renders the sheet body by passing the view state, the list state, and the handlers for stop
 * clicks and traffic-alert clicks to SheetContent.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

import net.garvotia.alerts.data.model.Alert
import net.garvotia.stops.data.model.Stop

private class LargeRouteSheetContent(
    private val viewState: RouteViewState,
    private val listState: LazyListState,
    private val onStopClick: (Stop) -> Unit,
    private val onTrafficClick: (Alert) -> Unit
) {
  @Composable
  operator fun ColumnScope.invoke(scrollState: ScrollableState) {
    SheetContent(viewState = viewState, listState = listState, onStopClick = onStopClick,
        onTrafficClick = onTrafficClick)
  }
}
