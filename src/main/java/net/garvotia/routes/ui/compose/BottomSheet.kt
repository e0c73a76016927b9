/*
 * Builds the draggable sheet of a bottom-sheet scaffold and the helpers it relies on. BottomSheet
 * measures itself and reports its height through onUnconstrainedSizeChange; the caller passes that
 * value back in as unconstrainedSize, and the expanded anchor is derived from it. The swipeable
 * state inside scaffoldState moves between three pixel offsets. sheetEffect resets the content's
 * scroll whenever the sheet is not expanded. bottomSheetSwipeAction exposes expand and collapse to
 * accessibility services through the same state and coroutine scope.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.swipeable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sheet of a [BottomSheetScaffold]: it is dragged between its collapsed, half expanded and
 * expanded anchors, and reports its measured height through [onUnconstrainedSizeChange].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun BottomSheet(
    scaffoldState: BottomSheetScaffoldState,
    unconstrainedHeight: Float,
    sheetGesturesEnabled: Boolean,
    unconstrainedSize: Float,
    onUnconstrainedSizeChange: (Float) -> Unit,
    coroutineScope: CoroutineScope,
    scrollState: ScrollableState,
    topBarHeight: Dp,
    scrimProgress: Float,
    collapsedHeight: Dp,
    peekContent: @Composable () -> Unit,
    sheetContent: @Composable ColumnScope.(ScrollableState) -> Unit,
) {
    // Converts the collapsed height to pixels so it is in the same unit as the anchor offsets.
    val peekHeight = LocalDensity.current.run { collapsedHeight.toPx() }
    // Anchors are offsets from the top of the available height. For a 2000 px height, a 200 px
    // peek and a 1200 px sheet, Collapsed sits at 1800, HalfExpanded at 1000 and Expanded at 800.
    // Because resistance is null, drags stay between the outermost anchors. The sheet is never
    // shorter than collapsedHeight, and each layout reports its measured height.
    Surface(
        Modifier
            .then(
                if (sheetGesturesEnabled) {
                    // With gestures enabled, nested scroll events from the content go through the
                    // sheet state's connection; without them, the content scrolls on its own.
                    Modifier.nestedScroll(scaffoldState.bottomSheetState.nestedScrollConnection)
                } else {
                    Modifier
                },
            )
            .swipeable(
                state = scaffoldState.bottomSheetState,
                anchors = mapOf(
                    unconstrainedHeight - peekHeight to BottomSheetPosition.Collapsed,
                    unconstrainedHeight / 2f to BottomSheetPosition.HalfExpanded,
                    unconstrainedHeight - unconstrainedSize to BottomSheetPosition.Expanded,
                ),
                orientation = Orientation.Vertical,
                enabled = sheetGesturesEnabled,
                resistance = null,
            )
            .semantics {
                // Gets the measured sheet height, so the accessibility actions disappear when the
                // sheet is exactly as tall as its peek.
                bottomSheetSwipeAction(peekHeight, scaffoldState, unconstrainedSize, coroutineScope)
            }
            .fillMaxWidth()
            .requiredHeightIn(min = collapsedHeight)
            .onGloballyPositioned { onUnconstrainedSizeChange(it.size.height.toFloat()) },
        shape = MaterialTheme.shapes.large.copy(bottomEnd = CornerSize(0f), bottomStart = CornerSize(0f)),
        shadowElevation = 16.dp,
    ) {
        // The content receives the same scrollState the caller holds, so a reset made through
        // sheetEffect on that state reaches the visible list.
        BottomSheetScaffoldSheetContent(
            scrimProgress = scrimProgress,
            offset = topBarHeight,
            bottomSheetPeek = peekContent,
            scaffoldState = scaffoldState,
            scrollState = scrollState,
            sheetContent = sheetContent,
        )
    }
}

/**
 * Draws a horizontal divider with its default thickness and color.
 */
@Composable
fun BottomSheetDivider() {
    HorizontalDivider()
}

/**
 * Brings the sheet content back to its start once the sheet leaves the expanded position.
 */
internal suspend fun ScrollableState.sheetEffect(isNotExpanded: Boolean) {
    // Only ScrollState and LazyListState are handled; any other ScrollableState keeps its
    // position. Both calls suspend, so this must run inside a coroutine.
    if (isNotExpanded) {
        when (this) {
            is ScrollState -> scrollTo(0)
            is LazyListState -> scrollToItem(0)
        }
    }
}

/**
 * Offers accessibility services to expand a collapsed sheet, or to collapse it otherwise; a sheet
 * whose whole height is its peek offers nothing.
 */
internal fun SemanticsPropertyReceiver.bottomSheetSwipeAction(
    peekHeight: Float,
    scaffoldState: BottomSheetScaffoldState,
    bottomSheetHeight: Float,
    scope: CoroutineScope,
) {
    // Compares the peek with the measured sheet height, both in pixels. When they are equal, the
    // collapsed and expanded anchors coincide and no action is offered.
    if (peekHeight != bottomSheetHeight) {
        val state = scaffoldState.bottomSheetState
        if (state.isCollapsed) {
            // Each action launches the state change in the given scope and returns true at once,
            // reporting the action as handled before the animation finishes.
            expand {
                scope.launch { state.expand() }
                true
            }
        } else {
            collapse {
                scope.launch { state.collapse() }
                true
            }
        }
    }
}
