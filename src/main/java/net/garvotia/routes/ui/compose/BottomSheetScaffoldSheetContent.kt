/*
 * Lays out the bottom sheet body as one full-size column holding a drag handle, the peek row, a
 * divider and the caller's sheet content. scrimProgress fades the handle and shifts the peek row
 * upward, while offset adds a fixed top gap. One scrollState is passed to sheetContent, decides
 * whether the divider shows, and goes to sheetEffect whenever the expanded state flips.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.garvotia.core.ui.compose.BaseDragHandle

/**
 * Content of the bottomSheet.
 */
@Composable
internal fun BottomSheetScaffoldSheetContent(
    scrimProgress: Float,
    offset: Dp,
    bottomSheetPeek: @Composable () -> Unit,
    scaffoldState: BottomSheetScaffoldState,
    scrollState: ScrollableState,
    sheetContent: @Composable ColumnScope.(ScrollableState) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The drag handle fades out as scrimProgress goes from 0 to 1.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(1 - scrimProgress),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            BaseDragHandle()
        }
        // The top gap is 16dp plus offset minus up to 28dp. With offset 20dp, it is 36dp at
        // scrimProgress 0, 22dp at 0.5 and 8dp at 1.
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp + (offset - 28.dp * scrimProgress)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            bottomSheetPeek()
        }
        val isNotExpanded by remember {
            derivedStateOf {
                !scaffoldState.bottomSheetState.isExpanded
            }
        }
        // Keyed on isNotExpanded, so sheetEffect restarts, cancelling any earlier run, each time
        // the sheet enters or leaves the expanded state.
        LaunchedEffect(isNotExpanded) {
            scrollState.sheetEffect(isNotExpanded)
        }

        // The divider shows only once the content can scroll backward, that is, after it has
        // scrolled away from its start.
        val isDividerVisible by remember {
            derivedStateOf {
                scrollState.canScrollBackward
            }
        }
        AnimatedVisibility(visible = isDividerVisible) {
            BottomSheetDivider()
        }
        Column(modifier = Modifier.fillMaxSize()) {
            sheetContent(scrollState)
        }
    }
}
