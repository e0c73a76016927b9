package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

import net.garvotia.alerts.ui.dashboard.AlertDetailViewState

// Brings the first comment into view when scrolling to comments is requested
@OptIn(ExperimentalFoundationApi::class)
private suspend fun scrollCommentIntoView(uiState: AlertDetailViewState, index: Int, bringIntoViewRequester: BringIntoViewRequester) {
    // Only the item at index 0 scrolls, so a list brings its first comment into view once, not
    // every comment.
    if (uiState.scrollToComments && index == 0) {
        bringIntoViewRequester.bringIntoView()
    }
}
