/*
 * Shows a map for a trip that a background service tracks, and passes the service's events on to a
 * bottom-sheet fragment. The activity binds to the service without creating it. On connection it
 * centres the camera, connects a map controller for the route and direction, and loads polylines
 * and stops through separate execute calls. These results and map readiness can arrive in any
 * order. So results are kept in pendingPolylines and loadedStops and applied once the map is
 * ready, and stops are bound again after polylines so the reachable-stops mask is filled. When the
 * service reports the trip stopped, the activity finishes.
 */
package net.garvotia.triptracker.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.IBinder

import androidx.core.view.isVisible

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.PolyUtil

import java.util.BitSet

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert.Tag
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.animateMarkerPosition
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.MapViewBaseActivity
import net.garvotia.home.ui.map.wrapper.StopMapWrapper
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.routes.data.model.PolylineDescriptor
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.triptracker.domain.TripTrackerMapController
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.system.TripTrackerService.TrackerListener
import net.garvotia.triptracker.system.TripTrackerService.TrackerServiceBinder

import timber.log.Timber

class TripTrackerActivity : MapViewBaseActivity() {

    /** The service binder if connected. */
    private var serviceBinder: TrackerServiceBinder? = null
    /**
     * Created in onMapReady, so it is null until the map exists and every call through it is
     * skipped before then.
     */
    private var stopMapWrapper: StopMapWrapper? = null

    /**
     * Created in onCreate and disconnected in onDestroy; connect is called each time the service
     * connects.
     */
    private lateinit var tripTrackerMapController: TripTrackerMapController

    /**
     * Bit i is set when the stop with order i + 1 lies on any polyline that passes the origin
     * stop; bindPolyline ORs each such polyline's mask in.
     */
    private var reachableStopsMask = BitSet()

    /**
     * Origin stop and polylines that arrived before the map was ready; onMapReady consumes them
     * once and clears the field.
     */
    private var pendingPolylines: Pair<Stop, List<PolylineDescriptor>>? = null
    /**
     * Latest stop list, kept so onMapReady and bindPolyline can bind the stops again later.
     */
    private var loadedStops: List<Stop>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tripTrackerMapController = TripTrackerMapController(
            context = this,
            callback = tripTrackerMapControllerCallback,
        )

        // After recreation the fragment manager restores the fragment, so a new one is added only
        // when none is found by tag.
        if (getTripTrackerFragment() == null) {
            // We add a fragment to handle the bottom sheet
            supportFragmentManager
                .beginTransaction()
                .apply {
                    add(R.id.bottomSheet, TripTrackerFragment(), TRIPTRACKER_FRAGMENT_TAG)
                }.commit()
        }

        hideProgressBar()
        floatingActionButton?.isVisible = false

        // Bind to the tracker service without creating it.
        bindService(
            Intent(this, TripTrackerService::class.java),
            serviceConnection,
            0,
        )

        displayOnboarding()
    }

    /**
     * The dialog is shown and the flag set only when the database mode read in the background is
     * "lite"; in any other mode the check repeats on the next onCreate.
     */
    private fun displayOnboarding() {
        val stateHelper = StateHelper(this)
        if (!stateHelper.isTripTrackerActivityOnboardingShown()) {
            execute({
                MetaDatabaseGateway().getDatabaseMode()
            }, { databaseMode: String ->
                if ("lite" == databaseMode) {
                    stateHelper.setTripTrackerActivityOnboardingShown(true)
                    TripTrackerOnboardingDialogFragment()
                        .show(supportFragmentManager, "TripTrackerOnboardingDialogFragment")
                }
            })
        }
    }

    /**
     * The listener is removed before unbinding, so the service no longer calls into this activity.
     */
    override fun onDestroy() {
        tripTrackerMapController.disconnect()

        serviceBinder?.unregisterTrackerListener(trackerListener)
        unbindService(serviceConnection)
        serviceBinder = null

        super.onDestroy()
    }

    /**
     * Pending polylines take priority because bindPolyline itself binds loadedStops again at its
     * end; otherwise only the stops are bound.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        val map = mapController.googleMap!!
        stopMapWrapper = StopMapWrapper(this, map)

        val pending = pendingPolylines
        if (pending != null) {
            pendingPolylines = null
            bindPolyline(pending.first, pending.second)
        } else {
            loadedStops?.let { bindStops(it) }
        }

        // The camera is centred on the last known location only when location permission is
        // granted.
        if (PermissionUtils.checkLocationPermission(this)) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
                mapController.centerCamera(location)
            }
        }
    }

    /**
     * The camera centres on the progress stop when it has a position, else on the origin stop;
     * polylines and stops load for the origin stop's direction.
     */
    fun onTripTrackerServiceConnected(
        tripTrackerProgress: TripTrackerProgress,
        tag: Tag?
    ) {
        val originStop = tripTrackerProgress.originStop
        val destinationStop = tripTrackerProgress.destinationStop
        val eta = tripTrackerProgress.eta
        Timber.d("onTripTrackerServiceConnected $originStop → $destinationStop @$eta ($tag)")

        tripTrackerMapController.connect(routeCode = tripTrackerProgress.originStop.routeCode, directionCode = tripTrackerProgress.originStop.directionCode)

        val centerPoint = tripTrackerProgress.stop?.latLng ?: tripTrackerProgress.originStop.position
        mapController.centerCamera(location = centerPoint)

        getTripTrackerFragment()?.onTripTrackerServiceConnected(tripTrackerProgress, tag)

        loadPolylines(tripTrackerProgress.originStop)
        loadStops(tripTrackerProgress.originStop.directionId)

        setBottomSheetTint(RouteColorPalette.of(this, tripTrackerProgress.originStop.backColor).surfaceContainer)
    }

    fun onTripTrackerServiceDisconnected() {
        Timber.d("onTripTrackerServiceDisconnected")
        getTripTrackerFragment()?.onTripTrackerServiceDisconnected()
        // Flags of 0 mean the activity reconnects only if the service is started again by
        // something else.
        bindService(
            Intent(this, TripTrackerService::class.java),
            serviceConnection,
            0,
        )
    }

    /**
     * Connection to the service.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The listener is registered before the binder is stored and its progress and tag are
        // read, so no update arriving later is missed.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            Timber.i("onServiceConnected")

            // Get the TrackerServiceBinder instance.
            val binder = service as TrackerServiceBinder
            binder.registerTrackerListener(trackerListener)
            serviceBinder = binder

            val tripTrackerProgress = binder.tripTrackerProgress
            val tag = binder.tag
            onTripTrackerServiceConnected(tripTrackerProgress, tag)
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            Timber.i("onServiceDisconnected")
            serviceBinder?.unregisterTrackerListener(trackerListener)
            serviceBinder = null

            onTripTrackerServiceDisconnected()
        }
    }

    /**
     * Every event goes to the fragment except onTripStop, which finishes the activity and so leads
     * to onDestroy.
     */
    private val trackerListener = object : TrackerListener {
        override fun onTripStart(tripTrackerProgress: TripTrackerProgress) {
            Timber.i("onTripStart $tripTrackerProgress")
            getTripTrackerFragment()?.onTripStart(tripTrackerProgress)
        }

        override fun onTripProgress(tripTrackerProgress: TripTrackerProgress) {
            Timber.i("onTripProgress $tripTrackerProgress")
            getTripTrackerFragment()?.onTripProgress(tripTrackerProgress)
        }

        override fun onLocationChanged(location: Location) {
            Timber.i("onLocationChanged $location")
            getTripTrackerFragment()?.onLocationChanged(location)
        }

        override fun onTripStop() {
            Timber.i("onTripTrackingStop")
            finish()
        }

        override fun onTagChanged(tag: Tag?) {
            Timber.i("onTagChanged $tag")
            getTripTrackerFragment()?.onTagChanged(tag)
        }
    }

    /**
     * Errors are only logged, so the map then shows no route lines.
     */
    private fun loadPolylines(stop: Stop) {
        execute({
            PolylinesDatabaseGateway().getPolylines(directionId = stop.directionId)
        }, { polylines ->
            bindPolyline(stop, polylines)
        }, { throwable ->
            Timber.e(throwable, "loadPolylines ${throwable.message}")
        })
    }

    /**
     * Stop orders start at 1, hence order - 1 as the mask index; for example, a stop with order 3
     * tests bit 2.
     */
    private fun bindPolyline(stop: Stop, polylines: List<PolylineDescriptor>) {
        // Loading is async, so these results are kept until the map is ready.
        if (!mapController.isMapReady()) {
            pendingPolylines = stop to polylines
            return
        }

        Timber.v("bindPolylines ${polylines.size}")

        val baseWidth = resources.getDimension(R.dimen.map_polyline_width)
        val borderWidth = resources.getDimension(R.dimen.map_polyline_borderWidth)

        polylines.forEach { polyline ->
            val polylinePoints = polyline.points
            val polylineStopsMask = polyline.stopsMask

            val color = stop.backColor
            val borderColor = stop.lightColor

            if (polylineStopsMask[stop.order - 1]) {
                // This is the index of the segment start the stop lies on, or -1 if no match.
                // Example: 10 points with the stop between points 4 and 5 gives 4. The wide
                // coloured line then covers points 5–9, and the thin border-colour line covers
                // points 0–5. The two share point 5, so they join.
                val positionIndex = findLocationOnPath(stop.position, polylinePoints)
                mapController.addPolyline(
                    createPolyline(
                        width = baseWidth,
                        color = color,
                        points = polylinePoints.subList(positionIndex + 1, polylinePoints.size),
                        zIndex = 2f,
                    )
                )
                // The thinner border-colour part, behind the stop, sits at zIndex 1 under the
                // coloured part at zIndex 2. If the index is -1, the coloured line covers the
                // whole path and this part holds only point 0.
                mapController.addPolyline(
                    createPolyline(
                        width = baseWidth - borderWidth,
                        color = borderColor,
                        points = polylinePoints.subList(0, positionIndex + 2),
                        zIndex = 1f,
                    )
                )

                reachableStopsMask.or(polylineStopsMask)
            } else {
                // Polylines that do not pass the origin stop are drawn only as a thin
                // border-colour line and add nothing to the reachable mask.
                mapController.addPolyline(
                    createPolyline(
                        width = baseWidth - borderWidth,
                        color = borderColor,
                        points = polylinePoints,
                        zIndex = 1f,
                    )
                )
            }
        }

        // The mask is now filled, so the stops are bound again to mark the reachable ones.
        loadedStops?.let { bindStops(it) }
    }

    /**
     * Both ends are rounded so that adjoining pieces join smoothly.
     */
    private fun createPolyline(width: Float, color: Int, points: List<LatLng>, zIndex: Float): PolylineOptions {
        return PolylineOptions()
            .width(width)
            .color(color)
            .endCap(RoundCap())
            .zIndex(zIndex)
            .startCap(RoundCap())
            .addAll(points)
    }

    /**
     * Tolerance is in metres and paths are treated as straight, not geodesic. The loop runs at
     * most 21 times, trying 2, 4, …, 42 m, and returns -1 if the stop never matches.
     */
    private fun findLocationOnPath(
        stopPosition: LatLng,
        points: List<LatLng>,
    ): Int {
        // Widen the tolerance step by step until the position matches the path.
        var tolerance = 2.0
        var idx = -1
        var iter = 0
        do {
            idx = PolyUtil.locationIndexOnPath(stopPosition, points, false, tolerance)
            tolerance += 2
            iter++
        } while (idx == -1 && iter <= 20)
        return idx
    }

    /**
     * Errors are only logged, leaving the map without stop markers.
     */
    private fun loadStops(directionId: Long) {
        Timber.d("loadStops $directionId")
        execute({
            StopsDatabaseGateway().getStops(directionId)
        }, { stops ->
            bindStops(stops)
        }, { throwable ->
            Timber.e(throwable, "loadStops ${throwable.message}")
        })
    }

    private fun bindStops(stops: List<Stop>) {
        // The list is stored before the readiness check, so stops that arrive early are kept for
        // later.
        loadedStops = stops
        if (!mapController.isMapReady()) {
            return
        }

        if (stops.isEmpty()) {
            return
        }

        Timber.v("bindStops")
        // Stops and polylines load in separate background calls, so this mask may still be empty
        // here; bindPolyline binds the stops again once it has filled the mask.
        val reachableStops = stops.filter { reachableStopsMask[it.order - 1] }
        stopMapWrapper?.setReachableStops(reachableStops)
        // The first stop's colours are used for all markers.
        val firstStop = stops.first()

        stopMapWrapper?.apply {
            setColor(this@TripTrackerActivity, firstStop.backColor, firstStop.lightColor)
            // Old markers are removed first because this method runs more than once for the same
            // stops.
            removeMarkers()
            addItems(stops)
        }
    }

    private val tripTrackerMapControllerCallback = object : TripTrackerMapController.Callback {
        // Markers are always added through the map controller, and the visible flag is not read.
        override fun addMarker(markerOptions: MarkerOptions, visible: Boolean) : Marker? {
            return mapController.addMarker(markerOptions = markerOptions)
        }

        override fun onTrackerConnected(tripTrackerPacket: TripTrackerPacket.LocationOut) {
            Timber.d("onTrackerConnected $tripTrackerPacket")
        }

        override fun onTrackerDisconnected(reason: Int) {
            Timber.d("onTrackerDisconnected $reason")
        }

        override fun animateMarkerPosition(marker: Marker, position: LatLng) {
            marker.animateMarkerPosition(position)
        }

        override fun setMyLocationEnabled(enabled: Boolean) {
            // The my-location layer turns on only when it is requested and location permission is
            // granted.
            mapController.googleMap?.isMyLocationEnabled =
                enabled && PermissionUtils.checkLocationPermission(this@TripTrackerActivity)
        }

        override fun onUserMarkerPositionChanged(position: LatLng) {
            Timber.d("onUserMarkerPositionChanged $position")
            centerTo(position)
        }
    }

    /**
     * Looked up by tag on each call; it returns null when the fragment is absent, and callers then
     * skip it through safe calls.
     */
    private fun getTripTrackerFragment(): TripTrackerFragment? {
        return supportFragmentManager.findFragmentByTag(TRIPTRACKER_FRAGMENT_TAG) as TripTrackerFragment?
    }

    companion object {
        private const val TRIPTRACKER_FRAGMENT_TAG = "TripTrackerFragment"
    }
}
