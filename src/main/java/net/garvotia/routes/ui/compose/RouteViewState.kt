package net.garvotia.routes.ui.compose

import android.graphics.PathMeasure
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Date
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.NearestStop
import net.garvotia.routes.data.model.NoteItem
import net.garvotia.routes.data.model.PolylineDescriptor
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.model.TripTrackerIndicator

/**
 * UI state of the route screen
 */
data class RouteViewState(
    val date: Date = Date(),
    val route: Route? = null,

    val directions: List<Direction>? = null,
    val selectedDirection: Direction? = null,
    val stops: List<Stop>? = null,
    val inactiveStops: List<Stop>? = null,
    val nearestStop: NearestStop? = null,

    val serviceNote: NoteItem? = null,
    val alertNotes: List<NoteItem>? = null,

    val filteredStops: List<Stop>? = null,
    val stopsBounds: LatLngBounds? = null,
    val polylines: List<PolylineDescriptor>? = null,

    var tripTrackerIndicators: Collection<TripTrackerIndicator> = emptyList(),

    val routesMap: SnapshotStateMap<Long, List<Route>> = mutableStateMapOf(),

    val pathMeasures: List<PathMeasure>? = null,

    val inSearchMode: Boolean = false,
    val focusOnUserPosition: Boolean = false,
    val mapCenter: LatLng? = null,
)
