/*
 * Builds the top app bar with search by passing the up-navigation handler, the action menu items,
 * and the search, focus and blur callbacks to SearchTopAppBar.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.Composable

import net.garvotia.core.ui.ActionItem

private class LargeRouteTopBar(
    private val onUpNavigationClick: () -> Unit,
    private val viewState: RouteViewState,
    private val menuItems: List<ActionItem>,
    private val onSearch: (String) -> Unit,
    private val onSearchFocus: () -> Unit,
    private val onSearchBlur: () -> Unit
) : @Composable() (BottomSheetState) -> Unit {
  @Composable
  override operator fun invoke(bottomSheetState: BottomSheetState) {
    // Search mode comes from the view state captured at construction. The bottom sheet state is
    // supplied fresh on each invocation.
    SearchTopAppBar(onUpNavigationClick = onUpNavigationClick, inSearchMode = viewState.inSearchMode,
        menuItems = menuItems, onSearch = onSearch, onSearchFocus = onSearchFocus,
        onSearchBlur = onSearchBlur, bottomSheetState = bottomSheetState)
  }
}
