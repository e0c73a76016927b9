/*
 * Shows a screen for picking routes: a spinner while the route map is empty, otherwise a
 * sideways-scrolling strip of the selected routes above a grid or list of every route. The list or
 * grid shows suggestions first, then one titled section per route type key. All state arrives as
 * parameters, and every tap on a chip, grid cell, list row or checkbox passes the Route to the
 * same onRouteClick callback, so the caller decides whether a tap adds or removes it. Grid and
 * list views share RouteSectionTitle for headings and mark an item as checked when selectedRoutes
 * contains it.
 */
package net.garvotia.itineraries.ui.settings

import android.util.SparseIntArray
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.core.ui.compose.RouteIcon
import net.garvotia.core.ui.compose.SectionTitle
import net.garvotia.core.ui.theme.AzureDimens.Padding
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.routes.data.model.Route

/**
 * Top-level entry point, stateless: the three route collections are read as given, and the view
 * mode picks which of RoutesGrid or RoutesList fills the space below the divider.
 */
@Composable
fun ItineraryBanRoutesScreen(
    contentPaddingValues: PaddingValues = PaddingValues(horizontal = Padding.horizontal),
    viewMode: ItineraryBanRoutesViewMode,
    selectedRoutes: List<Route>,
    suggestions: List<Route>,
    routes: Map<Int, List<Route>>,
    onRouteClick: (Route) -> Unit,
) {
    // An empty map is treated as still loading, so suggestions and selected routes stay hidden
    // until at least one route type has arrived.
    if (routes.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 64.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(42.dp)
                    .align(Alignment.TopCenter)
            )
        }
    } else {
        // The nested scroll interop connection lets scrolling of the inner lazy grid or list be
        // shared with a View-based scrolling parent hosting this composable.
        Column(
            modifier = Modifier
                .padding(vertical = Padding.small)
                .nestedScroll(rememberNestedScrollInteropConnection()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Padding comes after horizontalScroll so it scrolls with the chips, and the 48dp
            // minimum keeps the strip at least that tall whether it holds chips or only the short
            // empty-state text.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(contentPaddingValues)
                    .requiredSizeIn(minHeight = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Padding.small),
            ) {
                if (selectedRoutes.isNotEmpty()) {
                    selectedRoutes.forEach { route ->
                        val labelColor = if (isSystemInDarkTheme()) Color.Black else Color.White
                        val backColor = Color(route.backColor)
                        // Selected stays false because being in this strip already marks the route
                        // as chosen; tapping the chip sends the route back through onRouteClick,
                        // and the border is removed so only the route color shows.
                        FilterChip(
                            selected = false,
                            onClick = { onRouteClick(route) },
                            label = {
                                Text(
                                    text = route.letter,
                                    modifier = Modifier.defaultMinSize(minWidth = 16.dp),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.ExtraBold,
                                    )
                                )
                            },
                            leadingIcon = if (route.decoration != RouteDecoration.DECORATION_NONE) {
                                {
                                    // The painter comes from the resource id that
                                    // Route.getDecorationResId returns for the decoration value.
                                    Icon(
                                        painter = painterResource(
                                            id = Route.getDecorationResId(
                                                route.decoration
                                            )
                                        ),
                                        contentDescription = null,
                                        tint = labelColor,
                                    )
                                }
                            } else {
                                // A null leadingIcon makes the chip reserve no icon space when the
                                // route has no decoration.
                                null
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = backColor,
                                labelColor = labelColor,
                            ),
                            border = null,
                        )
                    }
                } else {
                    // Shown in place of chips when nothing is selected yet.
                    Text(
                        text = stringResource(R.string.ui_itineraries_banRoutes_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            HorizontalDivider()

            // Any view mode other than Grid or List leaves the area below the divider empty.
            when (viewMode) {
                ItineraryBanRoutesViewMode.Grid -> {
                    RoutesGrid(
                        contentPaddingValues = contentPaddingValues,
                        suggestions = suggestions,
                        routes = routes,
                        selectedRoutes = selectedRoutes,
                        onRouteClick = onRouteClick,
                    )
                }

                ItineraryBanRoutesViewMode.List -> {
                    RoutesList(
                        contentPaddingValues = contentPaddingValues,
                        suggestions = suggestions,
                        routes = routes,
                        selectedRoutes = selectedRoutes,
                        onRouteClick = onRouteClick,
                    )
                }

                else -> Unit
            }
        }
    }
}

/**
 * Grid view of round route icons; the content padding is applied to the grid itself, so headers
 * get empty PaddingValues to avoid padding twice.
 */
@Composable
private fun RoutesGrid(
    contentPaddingValues: PaddingValues,
    suggestions: List<Route>,
    routes: Map<Int, List<Route>>,
    selectedRoutes: List<Route>,
    onRouteClick: (Route) -> Unit,
) {
    // Adaptive(48.dp) fits as many columns of at least 48dp as the width allows, for example 7
    // columns in 360dp, since 360 / 48 is 7.5, with SpaceEvenly spreading the leftover width.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(48.dp),
        modifier = Modifier.padding(contentPaddingValues),
        verticalArrangement = Arrangement.spacedBy(Padding.small),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        if (suggestions.isNotEmpty()) {
            // maxLineSpan makes the header take a whole row, so the icons start on a fresh line
            // below it.
            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionTitle(
                    R.string.ui_itineraries_banRoutes_suggestions, PaddingValues()
                )
            }
            // Items have no keys, so they are identified by position within the grid.
            items(suggestions.size) { index ->
                suggestions[index].let { route ->
                    RouteGridItem(
                        route = route,
                        isChecked = selectedRoutes.contains(route),
                        onClick = onRouteClick
                    )
                }
            }
        }

        // Sections appear in the map's iteration order; the lambda's routes shadows the map
        // parameter and is the list for one route type.
        routes.forEach { (routeType, routes) ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                RouteSectionTitle(
                    routeType = routeType, contentPaddingValues = PaddingValues()
                )
            }
            items(routes.size) { index ->
                routes[index].let { route ->
                    RouteGridItem(
                        route = route,
                        isChecked = selectedRoutes.contains(route),
                        onClick = onRouteClick
                    )
                }
            }
        }
    }
}

/**
 * List view; unlike the grid, the LazyColumn has no padding, so each row applies the content
 * padding itself and its click area spans the full width.
 */
@Composable
private fun RoutesList(
    contentPaddingValues: PaddingValues,
    suggestions: List<Route>,
    routes: Map<Int, List<Route>>,
    selectedRoutes: List<Route>,
    onRouteClick: (Route) -> Unit,
) {
    LazyColumn {
        if (suggestions.isNotEmpty()) {
            item {
                SectionTitle(
                    R.string.ui_itineraries_banRoutes_suggestions, contentPaddingValues
                )
            }
            // showDivider is true only for the last suggestion, and RouteListItem draws its
            // divider when it is false, so with 3 suggestions rows 0 and 1 get a divider and row 2
            // does not.
            items(suggestions.size) { index ->
                suggestions[index].let { route ->
                    RouteListItem(
                        route = route,
                        isChecked = selectedRoutes.contains(route),
                        onClick = onRouteClick,
                        showDivider = index == (suggestions.size - 1),
                        contentPaddingValues = contentPaddingValues,
                    )
                }
            }
        }

        // Sections follow the map's iteration order, and each section's last row likewise gets no
        // divider before the next title.
        routes.forEach { (routeType, routes) ->
            item {
                RouteSectionTitle(
                    routeType = routeType, contentPaddingValues = contentPaddingValues
                )
            }
            items(routes.size) { index ->
                routes[index].let { route ->
                    RouteListItem(
                        route = route,
                        isChecked = selectedRoutes.contains(route),
                        onClick = onRouteClick,
                        showDivider = index == (routes.size - 1),
                        contentPaddingValues = contentPaddingValues,
                    )
                }
            }
        }
    }
}

/**
 * One list row: icon, one or two headsign lines (or the route name) and a checkbox. The row tap
 * and the checkbox both call onClick with the route.
 */
@Composable
internal fun RouteListItem(
    route: Route,
    isChecked: Boolean,
    onClick: (Route) -> Unit,
    contentPaddingValues: PaddingValues = PaddingValues(),
    showDivider: Boolean,
) {
    // Shared by the icon and the divider inset, so changing it keeps the divider aligned with the
    // text.
    val iconSize = 40.dp
    // clickable comes before the padding, so the ripple and touch area include the content
    // padding.
    Row(
        modifier = Modifier
            .clickable { onClick(route) }
            .padding(contentPaddingValues)
            .padding(vertical = Padding.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Padding.large),
    ) {
        RouteIcon(
            Modifier
                .clip(CircleShape)
                .size(iconSize),
            route.letter,
            route.decoration,
            route.backColor,
        )

        val headsignFrom = route.headsignFrom
        // The destination is hidden when it is the same as the origin
        val headsignTo = route.headsignTo?.takeIf { it != headsignFrom }

        // With no headsigns left, the name gets extra vertical padding to fill the row; for
        // example headsignFrom "A" and headsignTo "A" leaves only the "A" line, not the name.
        if (headsignFrom == null && headsignTo == null) {
            Text(
                text = route.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = Padding.medium),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // weight(1f) lets the text take the remaining width and pushes the checkbox to the
            // end; each line is cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                if (headsignFrom != null) {
                    Text(
                        text = headsignFrom,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (headsignTo != null) {
                    Text(
                        text = headsignTo,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // The new checked value is ignored; the checkbox just reports the route, and the caller
        // updates isChecked through selectedRoutes.
        Checkbox(
            checked = isChecked,
            onCheckedChange = { onClick(route) },
        )
    }

    // The inset is start padding + 40dp icon + Padding.large row spacing, which is exactly where
    // the text column begins.
    if (!showDivider) {
        // Divider aligned with the text, after the route icon
        HorizontalDivider(
            modifier = Modifier.padding(
                start = contentPaddingValues.calculateStartPadding(LayoutDirection.Ltr) + iconSize + Padding.large
            )
        )
    }
}

/**
 * Draws the section heading for a route type key, or nothing when the key has no title.
 */
@Composable
internal fun RouteSectionTitle(
    routeType: Int,
    contentPaddingValues: PaddingValues,
) {
    // Title resources by route type
    val titles = remember {
        // Maps route type keys to string resources; remember builds the table once and keeps it
        // across recompositions.
        SparseIntArray().apply {
            put(0, R.string.ui_routeType_tram)
            put(1, R.string.ui_routeType_subway)
            put(2, R.string.ui_routeType_rail)
            put(3, R.string.ui_routeType_bus)
            put(4, R.string.ui_routeType_ferry)
            put(702, R.string.ui_routeType_express)
            put(704, R.string.ui_routeType_local)
            put(705, R.string.ui_routeType_night)
            put(711, R.string.ui_routeType_shuttle)
            put(713, R.string.ui_routeType_school)
            put(714, R.string.ui_routeType_replacement)
        }
    }
    // Types missing from the table make SparseIntArray.get return 0, and no title is shown for
    // them.
    val titleResId = titles.get(routeType)
    if (titleResId != 0) {
        SectionTitle(titleResId, contentPaddingValues)
    }
}

/**
 * Round, tappable route icon for the grid; when it is checked, a primary-colored ring appears
 * around it and the icon shrinks inside it, both animated.
 */
@Composable
internal fun RouteGridItem(
    route: Route,
    isChecked: Boolean,
    onClick: (Route) -> Unit,
) {
    // Animates from 0dp to 4dp when checked and back when unchecked, insetting the icon inside its
    // ring.
    val checkedPadding by animateDpAsState(
        targetValue = if (isChecked) 4.dp else 0.dp,
        label = "checkedPadding",
    )
    // Ring width animates between 0dp and 2dp together with the padding above.
    val checkedCircleWidth by animateDpAsState(
        targetValue = if (isChecked) 2.dp else 0.dp,
        label = "checkedCircleWidth",
    )

    // Modifier order matters: a square cell clipped to a circle so the ripple is round, small
    // outer padding, a fixed 40dp box, the ring, then the animated inner padding. Checked, the
    // icon draws in 32dp, leaving a 2dp gap inside the 2dp ring.
    RouteIcon(
        Modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .clickable { onClick(route) }
            .padding(Padding.small)
            .requiredSize(40.dp)
            .border(
                width = checkedCircleWidth,
                color = if (checkedCircleWidth == 0.dp) {
                    // A zero width counts as a hairline in Compose borders and would still draw a
                    // 1px line, so the color is made transparent to hide it.
                    Color.Transparent
                } else {
                    // While the width is above zero, including mid-animation, the ring uses the
                    // theme's primary color.
                    MaterialTheme.colorScheme.primary
                },
                shape = CircleShape,
            )
            .padding(checkedPadding),
        route.letter,
        route.decoration,
        route.backColor,
    )
}

@Preview(showBackground = true)
@Composable
private fun ItineraryBanRoutesScreenPreview() {
    AzureTheme {
    }
}
