package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SwipeableState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

enum class BottomSheetPosition {
    Collapsed,
    HalfExpanded,
    Expanded,
}

object SwipeableDefaults {
    /**
     * The default spring for settling the sheet on an anchor.
     */
    val AnimationSpec = SpringSpec<Float>()
}

@Stable
class BottomSheetScaffoldState(
    val bottomSheetState: BottomSheetState,
    val snackbarHostState: SnackbarHostState,
)

/**
 * State of the bottom sheet of a [BottomSheetScaffold]: its position and offset, its drags and
 * animations.
 */
@OptIn(ExperimentalMaterialApi::class)
@Stable
class BottomSheetState(
    initialValue: BottomSheetPosition,
    animationSpec: AnimationSpec<Float> = SwipeableDefaults.AnimationSpec,
    confirmStateChange: (BottomSheetPosition) -> Boolean = { true },
) : SwipeableState<BottomSheetPosition>(initialValue, animationSpec, confirmStateChange) {

    val isExpanded: Boolean
        get() = currentValue == BottomSheetPosition.Expanded

    val isCollapsed: Boolean
        get() = currentValue == BottomSheetPosition.Collapsed

    suspend fun expand() = animateTo(BottomSheetPosition.Expanded)

    suspend fun collapse() = animateTo(BottomSheetPosition.Collapsed)

    /**
     * Scrolls up move the sheet up before the content; scrolls down move the content first.
     */
    internal val nestedScrollConnection = object : NestedScrollConnection {
        // Upward scrolls first move the sheet up until it stops at the expanded anchor. Only what
        // the sheet leaves goes to the content. Only direct user input moves the sheet.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            if (available.y < 0 && source == NestedScrollSource.UserInput) {
                Offset(0f, performDrag(available.y))
            } else {
                Offset.Zero
            }

        // What the content cannot take, such as a downward pull at the top of the list, drags the
        // sheet.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (source == NestedScrollSource.UserInput) Offset(0f, performDrag(available.y)) else Offset.Zero

        // An upward fling on a sheet that is not expanded is consumed whole, so the list does not
        // fling with it.
        override suspend fun onPreFling(available: Velocity): Velocity =
            if (available.y < 0 && !isExpanded) {
                performFling(available.y)
                available
            } else {
                Velocity.Zero
            }

        // Runs even with zero velocity, so the sheet always settles on an anchor after a drag. All
        // remaining velocity is reported as consumed.
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            performFling(available.y)
            return available
        }
    }

    companion object {
        /**
         * Only the position is saved. A restored sheet starts on that anchor with the given spec
         * and confirmation.
         */
        fun Saver(
            animationSpec: AnimationSpec<Float>,
            confirmStateChange: (BottomSheetPosition) -> Boolean,
        ): Saver<BottomSheetState, *> = Saver(
            save = { it.currentValue },
            restore = { BottomSheetState(it, animationSpec, confirmStateChange) },
        )
    }
}
