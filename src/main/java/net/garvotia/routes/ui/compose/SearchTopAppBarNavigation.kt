/*
 * Draws the leading top-bar button, which closes search while in search mode and triggers up
 * navigation otherwise. The mode is a fixed value given at construction, so both the click and the
 * icon reflect what the caller passed.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SearchTopAppBarNavigation(
    private val inSearchMode: Boolean,
    private val focusManager: FocusManager,
    private val onUpNavigationClick: () -> Unit,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            if (inSearchMode) {
                // Closing search resets the query state directly, without calling any search
                // callback, and then clears focus.
                searchQuery.value = ""
                focusManager.clearFocus()
            } else {
                onUpNavigationClick()
            }
        }) {
            Icon(
                imageVector = if (inSearchMode) Icons.Outlined.Close else Icons.Filled.ArrowBack,
                contentDescription = "backIcon"
            )
        }
    }
}
