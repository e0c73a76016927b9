package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scaffold showing [content] behind a bottom sheet, with a [topBar] on top and a
 * [peekContent] shown at the top of the sheet.
 *
 * @param scaffoldState the state of the bottom sheet scaffold.
 * @param scrollState the scroll state handed to [sheetContent].
 * @param sheetContent the content of the bottom sheet.
 * @param topBar the top app bar displayed at the top of the scaffold.
 * @param peekContent the content always visible at the top of the bottom sheet.
 * @param sheetGesturesEnabled whether the bottom sheet can be dragged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheetScaffold(
    modifier: Modifier = Modifier,
    scaffoldState: BottomSheetScaffoldState = rememberBottomSheetScaffoldState(),
    scrollState: ScrollableState = rememberScrollState(),
    sheetContent: @Composable ColumnScope.(scrollableState: ScrollableState) -> Unit,
    topBar: @Composable (BottomSheetState) -> Unit,
    peekContent: @Composable () -> Unit,
    sheetGesturesEnabled: Boolean = true,
    backgroundColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(backgroundColor),
    content: @Composable (PaddingValues) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()

    BoxWithConstraints(modifier) {
        val unconstrainedHeight = constraints.maxHeight.toFloat()
        // Starts from the full available height, then is replaced by whatever the sheet reports
        // through onUnconstrainedSizeChange.
        var unconstrainedSize by remember { mutableFloatStateOf(unconstrainedHeight) }
        val bottomSheetState = scaffoldState.bottomSheetState

        BottomSheetScaffoldStack(
            topAppBar = { state ->
                topBar(state)
            },
            body = { paddingValues ->
                Surface(
                    color = backgroundColor,
                    contentColor = contentColor,
                ) {
                    content(paddingValues)
                }
            },
            bottomSheetState = bottomSheetState,
            bottomSheetContent = { topBarHeight, scrimProgress, collapsedHeight, peek ->
                BottomSheet(
                    scaffoldState = scaffoldState,
                    unconstrainedHeight = unconstrainedHeight,
                    sheetGesturesEnabled = sheetGesturesEnabled,
                    unconstrainedSize = unconstrainedSize,
                    onUnconstrainedSizeChange = { unconstrainedSize = it },
                    coroutineScope = coroutineScope,
                    scrollState = scrollState,
                    topBarHeight = topBarHeight,
                    scrimProgress = scrimProgress,
                    collapsedHeight = collapsedHeight,
                    peekContent = peek,
                    sheetContent = sheetContent,
                )
            },
            bottomSheetDragHandle = {
                BottomSheetDefaults.DragHandle()
            },
            bottomSheetPeek = peekContent,
            bottomSheetOffset = scaffoldState.bottomSheetState.offset,
        )
    }
}

/**
 * Create and [remember] a [BottomSheetScaffoldState].
 *
 * @param state the [BottomSheetState] of the bottom sheet.
 * @param snackbarHostState the SnackbarHostState used to show snackbars inside the scaffold.
 *
 * @see BottomSheetState
 */
@Composable
fun rememberBottomSheetScaffoldState(
    state: BottomSheetState = rememberBottomSheetState(BottomSheetPosition.HalfExpanded),
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
): BottomSheetScaffoldState = remember(state, snackbarHostState) {
    // Rebuilt only when the sheet state or snackbar host changes, so recompositions reuse one
    // instance.
    BottomSheetScaffoldState(
        bottomSheetState = state,
        snackbarHostState = snackbarHostState,
    )
}

@Composable
private fun BottomSheetScaffoldStack(
    topAppBar: @Composable (BottomSheetState) -> Unit,
    body: @Composable (PaddingValues) -> Unit,
    bottomSheetState: BottomSheetState,
    bottomSheetContent: @Composable (
        topBarHeight: Dp,
        scrimProgress: Float,
        collapsedHeight: Dp,
        peek: @Composable () -> Unit,
    ) -> Unit,
    bottomSheetDragHandle: @Composable () -> Unit,
    bottomSheetPeek: @Composable () -> Unit,
    bottomSheetOffset: State<Float>,
) {
    // SubcomposeLayout lets later slots read sizes measured earlier: the handle and peek heights
    // feed the sheet and body, and the top bar height feeds both.
    SubcomposeLayout { constraints: Constraints ->
        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight

        // Every slot is measured with zero minimums so a child may be smaller than the layout;
        // sizes still never exceed the layout's max width and height.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

        val handlePlaceable = subcompose(Slot.Handle) {
            bottomSheetDragHandle()
        }
            .measureFirst(looseConstraints)

        // A slot that emits nothing yields no placeable, so its height counts as 0 rather than
        // failing.
        val handleHeight = handlePlaceable?.height ?: 0

        val peekPlaceable = subcompose(Slot.Peek) {
            bottomSheetPeek()
        }
            .measureFirst(looseConstraints)

        val peekHeight = peekPlaceable?.height ?: 0

        // The collapsed height is handle plus peek, e.g. a 48 px handle and a 120 px peek give 168
        // px shown when the sheet is collapsed.
        val collapsedHeightPx = peekHeight + handleHeight

        val collapsedHeight: Dp = collapsedHeightPx.toDp()

        // The sheet is placed at this offset in px from the top of the layout, so its value is its
        // top edge; rounding only affects placement.
        val anchorsFraction = (bottomSheetOffset.value)
        val anchorsFractionInt = anchorsFraction.roundToInt()

        // 1 with the sheet at the top, down to 0 once it reaches the middle of the free space.
        val scrimProgress = (layoutHeight - collapsedHeightPx).toFloat()
            .div(2f)
            .let { max(0f, 1 - bottomSheetOffset.value.div(it)) }

        val topAppBarPlaceable = subcompose(Slot.TopBar) {
            topAppBar(bottomSheetState)
        }.measureFirst(looseConstraints)

        val topAppBarHeight = topAppBarPlaceable?.height ?: 0

        // The peek lambda is handed to the sheet content, and it is subcomposed a second time
        // there; the Peek slot's measured height only sets the collapsed height.
        val sheetPlaceable = subcompose(Slot.Sheet) {
            bottomSheetContent(
                topAppBarHeight.toDp(),
                scrimProgress,
                collapsedHeight,
                bottomSheetPeek,
            )
        }.measureFirst(looseConstraints)

        val sheetWidth = sheetPlaceable?.width ?: 0
        // Centers a sheet narrower than the layout, e.g. 1080 px wide and a 600 px sheet give an x
        // offset of 240; a wider sheet is clamped to 0 instead of going negative.
        val sheetXOffset = max(0, layoutWidth.minus(sheetWidth).div(2))

        val bodyPlaceable = subcompose(Slot.Body) {
            // Keep the body clear of the visible part of the sheet, at least its collapsed height.
            val bottomPadding = max(
                collapsedHeightPx,
                layoutHeight - bottomSheetState.offset.value.roundToInt(),
            )
            // The body fills the whole layout under the top bar and the sheet, so these paddings
            // are what keep its content out from behind them.
            body(
                PaddingValues(
                    top = topAppBarHeight.toDp(),
                    bottom = bottomPadding.toDp(),
                )
            )
        }.measureFirst(looseConstraints)

        // Placement order sets the z order: the body goes at the back, the sheet over it, and the
        // top bar last so it stays above the sheet.
        layout(layoutWidth, layoutHeight) {
            bodyPlaceable?.placeRelative(0, 0)
            sheetPlaceable?.placeRelative(sheetXOffset, anchorsFractionInt)
            topAppBarPlaceable?.placeRelative(0, 0)
        }
    }
}

/**
 * Create and [remember] the [BottomSheetState] for a [BottomSheetScaffold].
 *
 * A [BottomSheetState] can be initialized to any of the states defined in [BottomSheetPosition].
 * Additionally, a [confirmStateChange] can be sets to decide whether a new state should be accepted
 * or not when a change to the state is requested.
 *
 * @param initialValue the initial value when the bottom sheet is initialized for the first time.
 * @param animationSpec the default animation that may be used when animating
 * to snap position positions.
 * @param confirmStateChange optional callback to confirm or reject the state change to the desired
 * target state.
 *
 * @see BottomSheetState
 */
@Composable
fun rememberBottomSheetState(
    initialValue: BottomSheetPosition,
    animationSpec: AnimationSpec<Float> = SwipeableDefaults.AnimationSpec,
    confirmStateChange: (BottomSheetPosition) -> Boolean = { true },
): BottomSheetState =
    rememberSaveable(
        animationSpec,
        saver = BottomSheetState.Saver(
            animationSpec = animationSpec,
            confirmStateChange = confirmStateChange
        ),
    ) {
        // Only used the first time; after a configuration change or process restore the Saver
        // rebuilds the state with the same animation and confirmation callback.
        BottomSheetState(
            initialValue = initialValue,
            animationSpec = animationSpec,
            confirmStateChange = confirmStateChange
        )
    }

/**
 * Each slot is expected to emit at most one root; any further roots are neither measured nor
 * placed.
 */
private fun List<Measurable>.measureFirst(looseConstraints: Constraints) =
    firstOrNull()?.measure(looseConstraints)
