/*
 * Holds the screen state for one transit route on one service date and rebuilds it as the user
 * changes date, direction, search or map focus. Every result is written by replacing `uiState`
 * with a copy, and one-off UI actions go out through `events`. Loading runs as a chain: route,
 * then directions, then the chosen direction's stops, polylines, alerts and tracker connection,
 * then the routes serving each stop. Searching and nearest-stop work read `uiState.stops`, so they
 * do nothing useful until `loadStops` has filled it.
 */
package net.garvotia.routes.domain

import android.app.Application
import android.graphics.Path
import android.graphics.PathMeasure
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.consume
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.system.LocationRepository
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.database.CalendarDatabaseGateway
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.NearestStop
import net.garvotia.routes.data.model.NoteItem
import net.garvotia.routes.data.model.PolylineDescriptor
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.compose.RouteScreenEvent
import net.garvotia.routes.ui.compose.RouteViewState
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.domain.TripTrackerReceiverFlow
import timber.log.Timber

/**
 * `date` is reassigned by `onDateChanged`, and its same-day check compares against it. When
 * `route` is non-null it wins and `routeCode` is ignored; when both are null, `init` throws.
 */
class RouteViewModel(
    private var date: Date,
    route: Route?,
    routeCode: String?,
    application: Application,
) :
    AndroidViewModel(application) {

    /**
     * The replay buffer keeps the three latest events, so a collector that subscribes after an
     * emission still receives them.
     */
    private val eventsFlow = MutableSharedFlow<RouteScreenEvent>(replay = 3)
    val events: SharedFlow<RouteScreenEvent> = eventsFlow.asSharedFlow()

    private val tripTrackerReceiverFlow = TripTrackerReceiverFlow(application)
    private val directionsDatabaseGateway = DirectionsDatabaseGateway()
    private val polylinesDatabaseGateway = PolylinesDatabaseGateway()
    private val calendarDatabaseGateway = CalendarDatabaseGateway()
    private val alertsDatabaseGateway = AlertsDatabaseGateway()
    private val routesDatabaseGateway = RoutesDatabaseGateway()
    private val stopsDatabaseGateway = StopsDatabaseGateway()
    private val locationRepository = LocationRepository(application)
    private val stateHelper = StateHelper(application)

    /**
     * Set only while focus-on-user is on, so that turning it off can stop the location collection
     * it started.
     */
    private var locationJob: Job? = null

    private var searchKeyword: String? = null

    /**
     * Each coroutine here is launched on `viewModelScope` and leaves the main dispatcher only
     * inside `withContext(Dispatchers.IO)`, so every reassignment of this state happens back on
     * the main dispatcher.
     */
    var uiState: RouteViewState by mutableStateOf(
        RouteViewState(
            date = date,
            route = route,
        )
    )
        private set

    init {
        // Updates that arrive before stops are loaded leave `nearestStop` unchanged, because
        // `findNearestStop` then returns null.
        viewModelScope.consume(locationRepository.getLocation(), onEach = { _, location ->
            onLocationChanged(location)
        }, onError = { Timber.e(it) })
        viewModelScope.consume(
            tripTrackerReceiverFlow.indicators,
            onEach = { _, tripTrackerIndicators ->
                uiState = uiState.copy(tripTrackerIndicators = tripTrackerIndicators)
            },
            onError = { Timber.e(it) }
        )

        // With a `Route` given, no database lookup is needed. A bare `routeCode` must be resolved
        // first. With neither, `error` throws `IllegalStateException` while the factory is
        // creating the view model.
        if (route != null) {
            loadDirections(date, route)
        } else if (routeCode != null) {
            loadRoute(date, routeCode)
        } else {
            error("No route or routeCode found")
        }
    }

    /**
     * Matching is case-insensitive against the stops currently in state, and the results are
     * sorted by name. A null or blank keyword keeps every stop. A keyword also matches with spaces
     * turned into hyphens, so "gare nord" finds "Gare-Nord". If stops are not loaded yet,
     * `filteredStops` stays null while search mode turns on.
     */
    fun onSearch(keyword: String?) {
        Timber.i("onSearch $keyword")

        val trimmedKeyword = keyword?.trim()
        searchKeyword = trimmedKeyword

        viewModelScope.launch {
            val stops = uiState.stops?.filter { stop ->
                trimmedKeyword.isNullOrBlank() ||
                        stop.name.contains(trimmedKeyword, ignoreCase = true) ||
                        stop.name.contains(trimmedKeyword.replace(" ", "-"), ignoreCase = true)
            }?.sortedBy { it.name }

            uiState = uiState.copy(filteredStops = stops, inSearchMode = true)
        }
    }

    fun onSearchFocus() {
        Timber.i("onSearchFocus")
        // A null keyword enters search mode with the full stop list sorted by name.
        onSearch(null)
    }

    fun onSearchBlur() {
        Timber.i("onSearchBlur")
        uiState = uiState.copy(filteredStops = null, inSearchMode = false)
    }

    fun onTomorrowMenuClick() {
        Timber.i("onTomorrowMenuClick")
        // Tomorrow is counted from the current clock, not from the selected date.
        val newDate = CalendarUtils.addDay(Date(), 1)
        onDateChanged(newDate)
    }

    fun onTodayMenuClick() {
        Timber.i("onTodayMenuClick")
        onDateChanged(Date())
    }

    fun onDirectionChanged(direction: Direction) {
        Timber.i("onDirectionChanged direction=$direction")

        uiState = uiState.copy(
            selectedDirection = direction,
        )

        val route = uiState.route
        // `!!` throws if this runs before a route is in state.
        onDirectionSelected(route!!, direction, date)

        // The direction code is saved per route code, so that `loadDirections` can select this
        // direction again the next time directions load.
        stateHelper.setDirectionCode(direction.routeCode, direction.code)
    }

    fun onFocusOnUserToggle() {
        Timber.i("onFocusOnUserToggle")

        val newFocusOnUser = !uiState.focusOnUserPosition
        uiState = uiState.copy(focusOnUserPosition = newFocusOnUser)

        // The flag was just flipped, so this branch opens a fresh location collection each time
        // focus turns on. The else branch cancels it and clears the forced map centre.
        if (newFocusOnUser) {
            locationJob = viewModelScope.launch {
                locationRepository.getLocation().collect({ location ->
                    uiState = uiState.copy(
                        focusOnUserPosition = true,
                        mapCenter = LatLng(location.latitude, location.longitude)
                    )
                })
            }
        } else {
            locationJob?.cancel()
            uiState = uiState.copy(mapCenter = null)
        }
    }

    fun onCenterPositionClick(location: Location) {
        Timber.i("onCenterPositionClick")
        viewModelScope.launch {
            // The event carries the nearest stop's index in the current stop list. No event is
            // sent when stops are not loaded or the list is empty.
            uiState.stops?.let { stops ->
                findNearestStop(stops, location)?.let { nearestStop ->
                    val stopIndex = stops.indexOf(nearestStop.stop)
                    eventsFlow.tryEmit(RouteScreenEvent.CenterUserPositionEvent(stopIndex))
                }
            }
        }
    }

    fun onDateChanged(date: Date) {
        // Dates on the same day count as no change, whatever their time of day, so tapping Today
        // again does not reload directions.
        if (CalendarUtils.isSameDay(date, this.date)) return

        Timber.d("onDateChanged $date")
        this.date = date

        uiState = uiState.copy(date = date)
        uiState.route?.let { loadDirections(date, it) }
    }

    fun onLocationPermissionGranted() {
        Timber.i("onLocationPermissionGranted")

        viewModelScope.launch {
            // A one-off location request, so the nearest stop can be filled in at once after
            // permission is granted.
            val location = locationRepository.requestLocation()
            onLocationChanged(location)
        }
    }

    private fun onLocationChanged(location: Location) {
        Timber.d("onLocationChanged $location")

        val nearestStop = findNearestStop(uiState.stops, location)
        // A null result keeps whatever nearest stop was shown before.
        if (nearestStop == null) return

        uiState = uiState.copy(
            nearestStop = nearestStop
        )
    }

    /**
     * A null location or null stop list gives null, and `minByOrNull` gives null for an empty
     * list. For stops A at 120 m and B at 40 m, the result is `NearestStop(B, 40)`; the winner's
     * distance is computed a second time for the result.
     */
    private fun findNearestStop(stops: List<Stop>?, location: Location?) =
        location
            ?.let { stops?.minByOrNull { it.getDistanceTo(location) } }
            ?.let { nearestStop -> NearestStop(nearestStop, nearestStop.getDistanceTo(location)) }

    private fun loadRoute(date: Date, routeCode: String) {
        Timber.i("loadRoute date=$date routeCode=$routeCode")

        viewModelScope.execute({
            // `!!` turns a missing route into a `NullPointerException` inside the block given to
            // `execute`, alongside the `onError` logger.
            routesDatabaseGateway.getRoute(routeCode)!!
        }, onSuccess = { route ->
            uiState = uiState.copy(route = route)
            loadDirections(date, route)
        }, onError = { Timber.e(it, "Error while loading route $routeCode") })
    }

    /**
     * `isResumingService` is true only on the call this method makes to itself after moving to the
     * next service day. It selects the resuming note instead of the plain service note.
     */
    private fun loadDirections(date: Date, route: Route, isResumingService: Boolean = false) {
        Timber.i("loadDirections date=$date route=$route")

        viewModelScope.launch {
            val directions = withContext(Dispatchers.IO) {
                directionsDatabaseGateway.getDirections(date, route.id).filterNotNull()
            }

            if (directions.isNotEmpty()) {
                // A saved direction code that matches none of today's directions falls back to the
                // first direction.
                val directionCode = stateHelper.getDirectionCode(route.code, null)

                val selectedDirection = directions.find { it.code == directionCode }
                    ?: directions.first()

                // The resuming case is checked first. A direction list found for tomorrow gives
                // `ServiceNoteItem`; one for today gives no note.
                val noteItem = when {
                    isResumingService -> NoteItem.ResumingServiceNoteItem(date)
                    !CalendarUtils.isToday(date) -> NoteItem.ServiceNoteItem(date)
                    else -> null
                }

                uiState = uiState.copy(
                    directions = directions,
                    selectedDirection = selectedDirection,
                    serviceNote = noteItem,
                )

                onDirectionSelected(route, selectedDirection, date)
            } else {
                // No directions on this date, so the search moves forward. With no later service
                // day, the lists are emptied and only route-wide alerts load. Otherwise the
                // displayed date moves to that day and directions load again for it.
                val nextServiceDay = withContext(Dispatchers.IO) {
                    calendarDatabaseGateway.getNextServiceDay(route, date)
                }

                if (nextServiceDay == null) {
                    Timber.d("No more services")
                    uiState = uiState.copy(
                        directions = listOf(),
                        stops = listOf()
                    )
                    loadAlerts(route, date = date)
                } else {
                    Timber.d("Next service on $nextServiceDay")
                    uiState = uiState.copy(
                        date = nextServiceDay.day,
                    )
                    loadDirections(nextServiceDay.day, route, isResumingService = true)
                }
            }
        }
    }

    private fun onDirectionSelected(route: Route, direction: Direction, date: Date) {
        // Stops, alerts and the tracker all follow the newly chosen direction. The two loads run
        // as separate coroutines, so either may finish first.
        loadStops(direction)
        loadAlerts(route, direction, date)

        // A tracker connection is open for only one direction at a time, so the old one (open,
        // still connecting or waiting to retry) is closed before connecting to the new direction.
        tripTrackerReceiverFlow.disconnect()
        tripTrackerReceiverFlow.connect(direction.routeCode, direction.code)
    }

    private fun loadStops(direction: Direction) {
        Timber.i("loadStops $direction")

        viewModelScope.launch {
            val stops = withContext(Dispatchers.IO) {
                stopsDatabaseGateway.getStops(direction.id)
            }
            // Stops and polylines are read one after the other, each on the IO dispatcher.
            val polylines = withContext(Dispatchers.IO) {
                polylinesDatabaseGateway.getPolylines(direction.id)
            }
            // Path measures are derived from the polylines, so this step has to follow them.
            val pathMeasures = withContext(Dispatchers.IO) {
                computePathMeasures(polylines)
            }

            uiState = uiState.copy(
                stops = stops,
                polylines = polylines,
                pathMeasures = pathMeasures,
                stopsBounds = if (stops.isNotEmpty()) computeBounds(stops) else null,
            )

            // Runs only after the stops are in state, because it needs each stop's equipment id.
            loadRoutes(stops)
        }
    }

    /**
     * Writes into the map object taken from the state at call time instead of copying `uiState`.
     * Stops are queried one by one, with a separate IO switch for each.
     */
    private fun loadRoutes(stops: List<Stop>) {
        val routesMap = uiState.routesMap
        viewModelScope.launch {
            // Fills the routes serving each stop
            stops.forEach { stop ->
                routesMap[stop.stopId] = withContext(Dispatchers.IO) {
                    routesDatabaseGateway.getRoutesByEquipment(stop.equipmentId)
                }
            }
        }
    }

    private fun loadAlerts(route: Route, direction: Direction? = null, date: Date) {
        Timber.i("loadAlerts route=$route direction=$direction date=$date")

        viewModelScope.launch {
            val alerts = withContext(Dispatchers.IO) {
                // With no direction, as in the no-more-service case, the code passed for the
                // direction is null.
                alertsDatabaseGateway.getByRoute(route.code, direction?.code)
            }
            val notes = alerts.map { alert ->
                val stopLabel = if (alert.isInstant) alert.firstAlertEntity?.stopLabel else null
                val description = if (alert.isInstant) alert.message else alert.title

                NoteItem.InfoNoteItem(
                    source = stopLabel,
                    content = description,
                    isRead = alert.isOngoing,
                    alert = alert
                )
            }
            uiState = uiState.copy(alertNotes = notes)
        }
    }

    /**
     * One measure per polyline, along which the screen runs its direction dot. The path holds the
     * latitude as x and the longitude as y, so a position read from it is (latitude, longitude).
     */
    private fun computePathMeasures(polylines: List<PolylineDescriptor>): List<PathMeasure> =
        polylines.map { polyline ->
            val path = Path()
            // The first point starts the path and each later point adds a straight segment. A
            // single-point polyline yields a measure of zero length. Coordinates are narrowed to
            // `Float`, which keeps about seven significant digits.
            polyline.points.forEachIndexed { index, point ->
                if (index == 0) {
                    path.moveTo(point.latitude.toFloat(), point.longitude.toFloat())
                } else {
                    path.lineTo(point.latitude.toFloat(), point.longitude.toFloat())
                }
            }
            // `forceClosed` is false, so the path is not joined back to its first point.
            PathMeasure(path, false)
        }

    private fun computeBounds(stops: List<Stop>): LatLngBounds {
        // The starting values are the opposite extremes, so the first stop sets all four limits.
        // Stops at (45.1, 5.7) and (45.2, 5.6) give a south-west corner of (45.1, 5.6) and a
        // north-east corner of (45.2, 5.7).
        var minLat = 90.0
        var maxLat = -90.0
        var minLon = 180.0
        var maxLon = -180.0

        stops.forEach { stop ->
            minLat = minOf(minLat, stop.latitude)
            maxLat = maxOf(maxLat, stop.latitude)
            minLon = minOf(minLon, stop.longitude)
            maxLon = maxOf(maxLon, stop.longitude)
        }

        val northeast = LatLng(maxLat, maxLon)
        val southwest = LatLng(minLat, minLon)

        return LatLngBounds(southwest, northeast)
    }

    override fun onCleared() {
        // Closes the tracker connection opened by the last direction selection before the view
        // model is destroyed.
        tripTrackerReceiverFlow.disconnect()
        super.onCleared()
    }

    companion object {
        /**
         * The returned factory ignores `key` and the `SavedStateHandle`. Each `create` builds a
         * new `RouteViewModel` from the captured arguments and casts it to the requested type
         * without checking `modelClass`.
         */
        fun provideFactory(
            owner: SavedStateRegistryOwner,
            date: Date,
            route: Route?,
            routeCode: String?,
            application: Application,
        ): AbstractSavedStateViewModelFactory =
            object : AbstractSavedStateViewModelFactory(owner, null) {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    return RouteViewModel(date, route, routeCode, application) as T
                }
            }
    }
}
