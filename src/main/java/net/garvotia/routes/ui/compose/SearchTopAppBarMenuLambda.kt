package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.garvotia.R
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.ActionMenu
import net.garvotia.core.ui.OverflowMode

/**
 * Action menu of the search top app bar: a clear action while a query is typed, then the menu items.
 */
internal class SearchTopAppBarMenuLambda(
    private val inSearchMode: Boolean,
    private val searchQuery: MutableState<String>,
    private val onSearch: (String) -> Unit,
    private val menuItems: List<ActionItem>?,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // The clear action appears only in search mode with a non-empty query; an empty query
        // shows just the menu items.
        val localItems = if (inSearchMode && searchQuery.value.isNotEmpty()) {
            // Clear action is kept across recompositions while its inputs are unchanged
            val clearAction = remember(searchQuery, onSearch) {
                // Clearing notifies the search callback with an empty string before resetting
                // the query text.
                {
                    onSearch("")
                    searchQuery.value = ""
                }
            }
            listOf(
                ActionItem(
                    nameRes = R.string.ui_search_clear,
                    icon = Icons.Outlined.Cancel,
                    overflowMode = OverflowMode.NEVER_OVERFLOW,
                    doAction = clearAction
                )
            )
        } else {
            emptyList()
        }
        // Local items come first, so the clear action always precedes the supplied menu items;
        // null menu items count as empty.
        val allItems = localItems + (menuItems ?: emptyList())

        ActionMenu(allItems)
    }
}
