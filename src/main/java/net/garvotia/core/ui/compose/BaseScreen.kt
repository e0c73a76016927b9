/*
 * Builds two screen shells on Material 3 containers, a plain Scaffold and a BottomSheetScaffold,
 * which share one top app bar with an optional bold title, an up button and an optional action
 * menu. Each shell creates a pinned scroll behavior and passes that same instance to its
 * container's nestedScroll modifier and to the top bar, so content scrolling reaches the bar. The
 * bar reaches each container's topBar slot as a lambda built by topAppBar, which calls
 * BaseTopAppBar.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.ActionMenu

@Composable
fun BaseScaffold(
    modifier: Modifier = Modifier,
    title: String? = null,
    onUpNavigationClick: () -> Unit,
    menuItems: List<ActionItem>? = null,
    snackbarHost: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (paddingValues: PaddingValues) -> Unit,
) {
    // Both the nestedScroll modifier below and the TopAppBar must get this same instance; with
    // separate instances the bar would not react to content scroll offsets.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    // The caller's modifier is extended, not replaced, so nestedScroll is chained after whatever
    // the caller supplied.
    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = topAppBar(
            title = title,
            onUpNavigationClick = onUpNavigationClick,
            menuItems = menuItems,
            scrollBehavior = scrollBehavior,
        ),
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        content = content,
    )
}

@Composable
fun BaseBottomSheetScaffold(
    title: String,
    onUpNavigationClick: () -> Unit,
    menuItems: List<ActionItem>? = null,
    sheetPeekHeight: Dp = BottomSheetDefaults.SheetPeekHeight,
    sheetContent: @Composable (ColumnScope.() -> Unit),
    content: @Composable (paddingValues: PaddingValues) -> Unit
) {
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    // The standard sheet is non-modal, so the content behind it stays interactive.
    val bottomSheetScaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(),
    )
    // Unlike BaseScaffold, this shell has no modifier, snackbar or bottom bar parameters, and it
    // requires a non-null title. The sheet keeps the medium shape's top corners but squares the
    // bottom ones so it sits flush with the bottom edge. Zero tonal elevation keeps its colour
    // untinted, and a 16 dp shadow separates it from the content.
    BottomSheetScaffold(
        sheetContent = sheetContent,
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        scaffoldState = bottomSheetScaffoldState,
        sheetPeekHeight = sheetPeekHeight,
        sheetShape = MaterialTheme.shapes.medium.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp)
        ),
        sheetTonalElevation = 0.dp,
        sheetShadowElevation = 16.dp,
        sheetDragHandle = {
            Surface(
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                shape = MaterialTheme.shapes.extraLarge,
            ) {
                // The handle is a 32 by 4 dp pill, rounded by the extraLarge shape, at 40 percent
                // alpha, with 8 dp of padding around it.
                Box(Modifier.size(width = 32.dp, height = 4.dp))
            }
        },
        topBar = topAppBar(
            title = title,
            onUpNavigationClick = onUpNavigationClick,
            menuItems = menuItems,
            scrollBehavior = scrollBehavior,
        ),
        content = content,
    )
}

/**
 * Returns a composable lambda instead of emitting UI, because the topBar slot takes a lambda; the
 * arguments are captured and the bar is composed inside the slot.
 */
@Composable
private fun topAppBar(
    title: String?,
    onUpNavigationClick: () -> Unit,
    menuItems: List<ActionItem>? = null,
    scrollBehavior: TopAppBarScrollBehavior,
): @Composable () -> Unit {
    return {
        BaseTopAppBar(
            title = title,
            onUpNavigationClick = onUpNavigationClick,
            menuItems = menuItems,
            scrollBehavior = scrollBehavior,
        )
    }
}

@Composable
private fun BaseTopAppBar(
    title: String?,
    onUpNavigationClick: () -> Unit,
    menuItems: List<ActionItem>? = null,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    // A null title leaves the title slot empty, but the up button is always shown.
    TopAppBar(
        title = {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 16.dp),
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onUpNavigationClick) {
                // The auto-mirrored arrow flips in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Default.ArrowBack,
                    contentDescription = "Up"
                )
            }
        },
        actions = {
            if (menuItems != null) {
                // The menu is skipped only for a null list; an empty list still reaches
                // ActionMenu.
                ActionMenu(actions = menuItems)
            }
        },
        scrollBehavior = scrollBehavior,
    )
}

val baseScreenLambda1 = @Composable {
}

val baseScreenLambda2 = @Composable {
}

private val dragHandle = @Composable {
    BaseDragHandle()
}

/**
 * This uses the non-mirrored filled arrow, so unlike the top bar's icon it does not flip in
 * right-to-left layouts.
 */
private val backIcon = @Composable {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "backIcon"
    )
}
