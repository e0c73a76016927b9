package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val dirty: Int,
    private val menuItems: List<ActionItem>?,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Recomposition is skipped only when the parameters are reported unchanged and the
        // composer allows skipping; otherwise the menu is rebuilt.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -499890996,
                    changed,
                    -1,
                    "net.garvotia.routes.ui.compose.SearchTopAppBar.<anonymous>.<anonymous> (RouteScreen.kt:896)"
                )
            }

            composer.startReplaceableGroup(294441425)
            // The clear action appears only in search mode with a non-empty query; an empty query
            // shows just the menu items.
            val localItems = if (inSearchMode && searchQuery.value.isNotEmpty()) {
                // Clear action is kept across recompositions while its inputs are unchanged
                composer.startReplaceableGroup(511388516)
                // Both checks always run, since a non-short-circuit or is used, so the slot table
                // is read the same way each time.
                val inputsChanged = composer.changed(searchQuery) or composer.changed(onSearch)
                var clearAction = composer.rememberedValue()
                // A new clear lambda is stored when either input differs or nothing was remembered
                // yet, so a stale callback is never kept.
                if (inputsChanged || clearAction === Composer.Empty) {
                    // Clearing notifies the search callback with an empty string before resetting
                    // the query text.
                    clearAction = {
                        onSearch("")
                        searchQuery.value = ""
                    }
                    composer.updateRememberedValue(clearAction)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                listOf(
                    ActionItem(
                        titleRes = R.string.ui_search_clear,
                        icon = Icons.Outlined.Cancel,
                        mode = OverflowMode.NEVER_OVERFLOW,
                        action = clearAction as () -> Unit
                    )
                )
            } else {
                emptyList()
            }
            composer.endReplaceableGroup()
            // Local items come first, so the clear action always precedes the supplied menu items;
            // null menu items count as empty.
            val allItems = localItems + (menuItems ?: emptyList())

            ActionMenu(items = allItems, 0, composer, 0b1000, 0b10)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
