/*
 * Draws the line screen as a bottom-sheet scaffold: search in the top bar, the direction picker in
 * the sheet's peek, the stops and notes in the sheet body, and the map of the selected direction
 * behind it. Every part reads the same RouteViewState and reports clicks through the callbacks
 * passed to RouteScreen. The sheet's list and the event collector share one LazyListState, so an
 * event can expand the sheet and scroll to a stop. The map is a MapView driven by the screen's
 * lifecycle and rebuilt on each update. Its direction dots move through two float states that a
 * coroutine copies onto their markers.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import android.graphics.PathMeasure
import android.text.format.DateUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import kotlinx.coroutines.flow.SharedFlow
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.MapUtils
import net.garvotia.core.ui.ActionItem
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.NoteItem
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.data.model.StopStep

/**
 * The line screen: the map of the selected direction under a bottom sheet whose peek holds the
 * direction picker and whose body lists the notes and the stops.
 */
@Composable
fun RouteScreen(
    uiState: RouteViewState,
    events: SharedFlow<RouteScreenEvent>,
    windowSize: WindowWidthSizeClass,
    navigationMenuItems: List<ActionItem>,
    onNavigationIconClick: () -> Unit,
    onDirectionSelected: (Direction) -> Unit,
    onStopClicked: (Stop) -> Unit,
    onAlertClicked: (Alert) -> Unit,
    onSearch: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchBlur: () -> Unit,
) {
    // Shared by the scaffold, the sheet's LazyColumn and the event collector below, so a scroll
    // started here moves the list the user sees.
    val listState = rememberLazyListState()
    val scaffoldState = rememberBottomSheetScaffoldState()

    // The nearest-stop event expands the sheet and scrolls its list to that stop.
    LaunchedEffect(events) {
        // Collects for as long as the composable keeps the same flow; a different flow cancels
        // this collection and starts a new one.
        events.collect { event ->
            if (event is RouteScreenEvent.CenterUserPositionEvent && event.nearestStopIndex >= 0) {
                scaffoldState.bottomSheetState.expand()
                // Stops are the first items of the sheet's LazyColumn, so item n is the n-th stop
                // shown.
                listState.animateScrollToItem(event.nearestStopIndex)
            }
        }
    }

    // The content lambda gets the scaffold's padding, which RouteMap turns into the map's bottom
    // padding.
    BottomSheetScaffold(
        scaffoldState = scaffoldState,
        scrollState = listState,
        topBar = { bottomSheetState ->
            SearchTopAppBar(
                onUpNavigationClick = onNavigationIconClick,
                inSearchMode = uiState.inSearchMode,
                menuItems = navigationMenuItems,
                onSearch = onSearch,
                onSearchFocus = onSearchFocus,
                onSearchBlur = onSearchBlur,
                bottomSheetState = bottomSheetState,
            )
        },
        peekContent = {
            PeekContent(viewState = uiState, onDirectionChange = onDirectionSelected)
        },
        sheetContent = {
            SheetContent(
                viewState = uiState,
                listState = listState,
                onStopClick = onStopClicked,
                onTrafficClick = onAlertClicked,
            )
        },
    ) { paddingValues ->
        RouteMap(uiState = uiState, paddingValues = paddingValues, onStopClick = onStopClicked)
    }
}

/**
 * Direction picker: the selected direction, opening a menu of the directions served that day.
 */
@Composable
internal fun PeekContent(
    viewState: RouteViewState,
    onDirectionChange: (Direction) -> Unit,
) {
    // Whether the menu is open, kept across recompositions; picking an item or dismissing the menu
    // closes it.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
        // With no selected direction the label is empty, but the button still opens the menu.
        TextButton(onClick = { expanded.value = true }) {
            Text(
                text = viewState.selectedDirection?.let { FormatUtils.formatDirection(it.name) } ?: "",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // A null directions list leaves the menu with no items.
            viewState.directions?.forEach { direction ->
                DropdownMenuItem(
                    text = { Text(text = FormatUtils.formatDirection(direction.name)) },
                    onClick = {
                        expanded.value = false
                        onDirectionChange(direction)
                    },
                )
            }
        }
    }
}

/**
 * Sheet body: the service and alert notes, then the stops (the search result in search mode).
 */
@Composable
internal fun SheetContent(
    viewState: RouteViewState,
    listState: LazyListState,
    onStopClick: (Stop) -> Unit,
    onTrafficClick: (Alert) -> Unit,
) {
    // Without a route the sheet body draws nothing, because the row colours come from the route.
    val route = viewState.route ?: return
    // In search mode the filtered stops replace the full list, and a null list becomes empty, so
    // no rows are drawn.
    val stops = (if (viewState.inSearchMode) viewState.filteredStops else viewState.stops).orEmpty()
    // The service note comes first when there is one, followed by the alert notes; either may be
    // missing.
    val notes = listOfNotNull(viewState.serviceNote) + viewState.alertNotes.orEmpty()
    val context = LocalContext.current

    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // Only the row whose stop equals the nearest stop's stop shows a distance; every other row
        // passes null.
        itemsIndexed(stops) { index, stop ->
            val nearest = viewState.nearestStop?.takeIf { it.stop == stop }
            StopRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onStopClick(stop) },
                contentPadding = PaddingValues(horizontal = 16.dp),
                name = stop.name,
                distance = nearest?.let { FormatUtils.formatMeters(context, it.distance.toDouble()) },
                color = Color(route.backColor),
                secondaryColor = Color(route.lightColor),
                step = when (index) {
                    // A single stop has index 0 and lastIndex 0, so it matches this branch first
                    // and is drawn as FIRST.
                    0 -> StopStep.FIRST
                    stops.lastIndex -> StopStep.LAST
                    else -> StopStep.MIDDLE
                },
                routes = viewState.routesMap[stop.stopId],
            )
        }
        // The notes follow the stops in the same list, so a stop's index in the list is also its
        // item index.
        itemsIndexed(notes) { _, note ->
            when (note) {
                is NoteItem.InfoNoteItem -> Note(
                    modifier = Modifier.padding(16.dp),
                    onClick = { onTrafficClick(note.alert) },
                    icon = Icons.Outlined.Warning,
                    title = note.source,
                    text = note.content,
                )
                is NoteItem.ServiceNoteItem -> Note(
                    modifier = Modifier.padding(16.dp),
                    text = DateUtils.formatDateTime(context, note.date.time, DateUtils.FORMAT_SHOW_DATE),
                )
                is NoteItem.ResumingServiceNoteItem -> Note(
                    modifier = Modifier.padding(16.dp),
                    text = DateUtils.formatDateTime(context, note.date.time, DateUtils.FORMAT_SHOW_DATE),
                )
            }
        }
    }
}

/**
 * The map: the polylines and stops of the selected direction, a dot running along each polyline
 * in the direction of travel, and the tracked vehicles, framed on the stops, or centred on the
 * user while following them.
 */
@Composable
private fun RouteMap(
    uiState: RouteViewState,
    paddingValues: PaddingValues,
    onStopClick: (Stop) -> Unit,
) {
    // Converts the scaffold's bottom padding to pixels, the unit GoogleMap.setPadding takes.
    val bottomPadding = with(LocalDensity.current) { paddingValues.calculateBottomPadding().roundToPx() }
    // Without a route there is no map at all, since the polylines, dots and colours come from it.
    val route = uiState.route ?: return
    val context = LocalContext.current
    // The dot markers added by the last map update, each paired with the path it follows; the
    // update clears and refills this list, and the animation collector reads it.
    val directionDots = remember { mutableListOf<Pair<Marker, PathMeasure>>() }
    // How far along its path each dot is, read by latLngAt as a fraction of the path's length; set
    // by runMapMarkerAnimation.
    val progress = remember { mutableFloatStateOf(0f) }
    val alpha = remember { mutableFloatStateOf(1f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Built once and given onCreate straight away; the MapView needs onCreate before the start,
    // resume, pause and stop calls the observer makes.
    val mapView = remember { MapView(context, null).apply { onCreate(null) } }
    // The map follows the screen's lifecycle, and is destroyed when it leaves the screen.
    DisposableEffect(lifecycle) {
        // ON_CREATE and ON_DESTROY fall through to else, because creation happens at construction
        // and destruction happens in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed before onDestroy, so no later lifecycle event reaches the
            // destroyed map.
            lifecycle.removeObserver(observer)
            mapView.onDestroy()
        }
    }
    // factory returns the remembered view, so the same MapView stays across recompositions; update
    // runs again whenever state it reads changes.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { mapView },
        update = { mapView ->
            mapView.getMapAsync { map: GoogleMap ->
                map.clear()
                // The bottom padding keeps the camera's centre and fitted bounds above the sheet's
                // peek.
                map.setPadding(0, 0, 0, bottomPadding)
                // clear has just removed every polyline and marker, dots included, so each update
                // redraws all of them from the current state.
                uiState.polylines?.forEach { polyline ->
                    map.addPolyline(PolylineOptions().addAll(polyline.points).color(route.backColor))
                }
                // Each stop marker carries its Stop as tag, which is how the click listener tells
                // stops apart from dots and vehicles.
                val stops = uiState.stops.orEmpty()
                stops.forEach { stop ->
                    map.addMarker(MarkerOptions().position(stop.position).title(stop.name))?.tag = stop
                }
                // The old dot markers are already gone after clear, so their pairs are dropped
                // before the new dots are paired with their paths.
                directionDots.clear()
                // Each dot starts at its path's start, centred on that point, above the other
                // markers through zIndex 1, in the line's front colour.
                uiState.pathMeasures?.forEach { pathMeasure ->
                    map.addMarker(
                        MarkerOptions().position(pathMeasure.latLngAt(0f)).anchor(0.5f, 0.5f)
                            .zIndex(1f).icon(MapUtils.createDirectionDot(context, route.frontColor))
                    )?.let { directionDots += it to pathMeasure }
                }
                uiState.tripTrackerIndicators.forEach { indicator ->
                    map.addMarker(MarkerOptions().position(indicator.latLng))
                }
                // Returning true for a stop consumes the click, so the map skips its default
                // camera move and info window; other markers keep that default.
                map.setOnMarkerClickListener { marker ->
                    (marker.tag as? Stop)?.let(onStopClick)
                    marker.tag is Stop
                }
                val center = uiState.mapCenter
                val bounds = uiState.stopsBounds
                // A centre takes priority over the bounds: when both are set, the camera centres
                // on it at the current zoom and the bounds are ignored.
                if (center != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, map.cameraPosition.zoom))
                } else if (bounds != null) {
                    // The padding argument is 0 because the map padding set above already keeps
                    // the framed stops clear of the sheet.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0))
                }
            }
        },
    )

    // Restarts whenever the path list changes; with no paths the animation does not run.
    LaunchedEffect(uiState.pathMeasures) {
        if (!uiState.pathMeasures.isNullOrEmpty()) runMapMarkerAnimation(progress, alpha)
    }
    // The key is the remembered list, which is always the same object, so this collector starts
    // once and reads the list again on each emission as updates refill it.
    LaunchedEffect(directionDots) {
        // Emits whenever progress or alpha changes. Each emission moves every current dot to that
        // fraction of its own path, for example 0.5 puts it at the path's midpoint, and gives all
        // dots the same alpha.
        snapshotFlow { progress.floatValue to alpha.floatValue }.collect { (fraction, dotAlpha) ->
            directionDots.forEach { (marker, pathMeasure) ->
                marker.position = pathMeasure.latLngAt(fraction)
                marker.alpha = dotAlpha
            }
        }
    }
}

/** The point at [fraction] of the path's length; the paths hold the latitude as x, the longitude as y. */
private fun PathMeasure.latLngAt(fraction: Float): LatLng {
    // getPosTan writes x and y into the first two slots; the tangent is not needed, so null is
    // passed for it.
    val position = FloatArray(2)
    // The fraction is scaled by the path's length, so 0.25 on a path of length 0.08 reads the
    // point 0.02 along it.
    getPosTan(fraction * length, position, null)
    return LatLng(position[0].toDouble(), position[1].toDouble())
}
