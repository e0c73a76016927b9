/*
 * Expands the bottom sheet, scrolls scrollState to 0, then animates the list to the nearest stop;
 * event must be a CenterUserPositionEvent.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToNearestStop(
    scaffoldState: BottomSheetScaffoldState,
    scrollState: ScrollState,
    listState: LazyListState,
    event: RouteScreenEvent,
) {
    scaffoldState.bottomSheetState.expand()
    scrollState.scrollTo(0)
    listState.animateScrollToItem((event as RouteScreenEvent.CenterUserPositionEvent).nearestStopIndex)
}
