/*
 * Empties the shared search query, then passes the empty string to the search callback.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(
    private val onSearch: (String) -> Unit,
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
        onSearch("")
    }
}
