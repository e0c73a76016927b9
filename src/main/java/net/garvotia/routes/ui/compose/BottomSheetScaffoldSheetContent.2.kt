/*
 * Renders the bottom sheet as a Surface whose modifiers tie dragging, nested scrolling and
 * semantics to the scaffold's BottomSheetState. Inside, a column shows the peek above the sheet
 * content. After layout, the sheet's measured height is written into bottomSheetHeight. Because
 * the anchors map reads that state during composition, a later composition moves the Expanded
 * anchor to match the measured height. The top corner radius animates between 16 dp and square as
 * the offset percent changes.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.swipeable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun BottomSheetScaffoldSheetContent(
    topPadding: Dp,
    sheetOffsetYPercent: Float,
    bottomSheetPeekHeight: Dp,
    bottomSheetPeek: @Composable () -> Unit,
    scaffoldState: BottomSheetScaffoldState,
    fullHeight: Float,
    sheetGesturesEnabled: Boolean,
    bottomSheetHeight: MutableFloatState,
    scope: CoroutineScope,
    scrollState: ScrollableState,
    sheetContent: @Composable ColumnScope.(ScrollableState) -> Unit
) {
    // Top corners are squared once the offset percent reaches 1
    val surfaceRoundedCornerShape by animateDpAsState(
        if (sheetOffsetYPercent == 1f) 0.dp else 16.dp,
        label = "CornerRadius"
    )
    // Recreates the CornerSize only when the animated radius changes, which happens on each
    // animation frame.
    val cornerSize by remember(surfaceRoundedCornerShape) {
        mutableStateOf(CornerSize(surfaceRoundedCornerShape))
    }
    // The peek height in pixels, because the swipeable anchors and the semantics both work in px.
    val peekHeight = LocalDensity.current.run {
        bottomSheetPeekHeight.toPx()
    }
    // Anchors are y offsets in px from the top. With fullHeight 2000, a 200 px peek and a measured
    // sheet of 1500 px, Collapsed is at 1800, HalfExpanded at 1000 and Expanded at 500. If two
    // offsets are equal, mapOf keeps only the later position. A null resistance makes drags stop
    // at the outermost anchors.
    Surface(
        Modifier
            .then(
                if (sheetGesturesEnabled) {
                    // The state's nested scroll connection is attached only while gestures are
                    // enabled; otherwise the plain Modifier leaves the chain unchanged.
                    Modifier.nestedScroll(
                        connection = scaffoldState.bottomSheetState.nestedScrollConnection,
                    )
                } else {
                    Modifier
                },
            )
            .swipeable(
                state = scaffoldState.bottomSheetState,
                anchors = mapOf(
                    fullHeight - peekHeight to BottomSheetPosition.Collapsed,
                    fullHeight / 2f to BottomSheetPosition.HalfExpanded,
                    fullHeight - bottomSheetHeight.value to BottomSheetPosition.Expanded
                ),
                orientation = Orientation.Vertical,
                enabled = sheetGesturesEnabled,
                resistance = null
            )
            .semantics {
                // Builds the sheet semantics from the same peek height and measured sheet height
                // that define the anchors.
                bottomSheetSwipeAction(
                    peekHeight = peekHeight,
                    scaffoldState = scaffoldState,
                    bottomSheetHeight = bottomSheetHeight.value,
                    scope = scope
                )
            }
            .fillMaxWidth()
            .requiredHeightIn(min = bottomSheetPeekHeight)
            .onGloballyPositioned {
                // Records the laid-out height in px. Because of requiredHeightIn, this is never
                // below the peek height, and it feeds the Expanded anchor.
                bottomSheetHeight.value = it.size.height.toFloat()
            },
        shape = MaterialTheme.shapes.large.copy(
            topStart = cornerSize,
            topEnd = cornerSize,
            bottomEnd = CornerSize(0f),
            bottomStart = CornerSize(0f)
        ),
        shadowElevation = 16.dp,
    ) {
        // topPadding pushes the peek and the content down inside the surface. The peek is emitted
        // first, so it sits above the content.
        Column(
            modifier = Modifier.padding(top = topPadding)
        ) {
            bottomSheetPeek()
            sheetContent(scrollState)
        }
    }
}
