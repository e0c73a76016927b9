/*
 * Shows a top app bar whose title is a search field, with navigation and action content that
 * change with search mode. The caller decides the starting mode, and the bar keeps its own copy so
 * the title content can switch it on focus and blur. The query text is shared by the title, the
 * navigation icon and the actions. A flag set after the first composition lets the title tell that
 * pass from later ones. The bar's colour follows the bottom sheet.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import net.garvotia.core.ui.ActionItem

/**
 * Top app bar whose title is a search field; focusing the field turns the bar to search mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchTopAppBar(
    onUpNavigationClick: () -> Unit,
    inSearchMode: Boolean,
    menuItems: List<ActionItem>?,
    onSearch: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchBlur: () -> Unit,
    bottomSheetState: BottomSheetState,
) {
    // Keyed on inSearchMode: when the caller passes a new value the local state restarts from it,
    // and in between the children may change it freely.
    val searchMode = remember(inSearchMode) { mutableStateOf(inSearchMode) }
    // rememberSaveable keeps the query through activity recreation, so a typed search is not lost
    // on rotation.
    val searchQuery = rememberSaveable(init = SearchQueryState)
    val isInitialCompositionCompleted = remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once, after the first composition has been applied, so the flag
    // reads false only during that first pass.
    LaunchedEffect(Unit) { isInitialCompositionCompleted.value = true }
    val focusManager = LocalFocusManager.current

    // Each slot helper returns a composable lambda that is invoked at once; the actions lambda
    // receives the bar's row scope as this.
    TopAppBar(
        title = {
            SearchTopAppBarContent(
                isInitialCompositionCompleted, searchMode, onSearchFocus, onSearchBlur, searchQuery, onSearch
            )()
        },
        navigationIcon = {
            SearchTopAppBarNavigation(searchMode.value, focusManager, onUpNavigationClick, searchQuery)()
        },
        actions = { SearchTopAppBarMenuLambda(searchMode.value, searchQuery, onSearch, menuItems)(this) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (bottomSheetState.isExpanded) {
                // An expanded sheet takes the surface colour; otherwise the secondary container
                // colour is used.
                MaterialTheme.colorScheme.surface
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            },
        ),
    )
}
