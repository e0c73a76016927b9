/*
 * Shows one stop of a route direction on a map, with the route's polylines, the other stops,
 * ongoing alerts and live trip trackers, and puts a StopFragment in the bottom sheet. A stop
 * arrives either as a parcel or as codes looked up through loadStop, and bindStop then fans out to
 * loading polylines and alerts. When polylines succeed, bindPolylines draws them, builds the
 * reachable-stop mask and only then calls loadStops, which fills stops, headsigns, reachable stops
 * and globalBounds. The map and the data can become ready in either order, so each bind method
 * returns early until both exist, and onMapReady calls them again. zoomMode decides where the
 * camera goes after each update and which menu items are shown.
 */
package net.garvotia.stops.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.PolyUtil
import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.MapUtils
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.domain.animateMarkerPosition
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.isTablet
import net.garvotia.core.ui.MapViewBaseActivity
import net.garvotia.home.ui.MainActivity
import net.garvotia.home.ui.map.wrapper.StopMapWrapper
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.routes.data.model.PolylineDescriptor
import net.garvotia.routes.data.model.TripStop
import net.garvotia.settings.ui.GroupDialogFragment
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.triptracker.domain.TripTrackerMapController
import net.garvotia.triptracker.ui.TripTrackerMarkerInfoBottomSheetDialogFragment
import timber.log.Timber
import java.util.BitSet
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Besides hosting the map, it receives StopFragment callbacks, the bookmark group dialog result,
 * camera moves and marker taps.
 */
class StopActivity : MapViewBaseActivity(),
    StopFragment.Callback,
    GroupDialogFragment.Callback<StopBookmark>,
    OnCameraMoveListener, OnMarkerClickListener {

    private val trafficDatabaseGateway: AlertsDatabaseGateway by lazy { AlertsDatabaseGateway() }
    /**
     * Receives events from TripTrackerMapController. Tracker connects, disconnects and moves
     * re-centre the camera only while zoomMode is STOP.
     */
    private val tripTrackerMapControllerCallback = object : TripTrackerMapController.Callback {
        override fun addMarker(
                markerOptions: MarkerOptions,
                isUserLocation: Boolean
        ): Marker? {
            // A marker created for the user's own session sets hasUserLocationTracker and
            // refreshes the menu, so the focus-user-location item appears.
            val marker = mapController.addMarker(markerOptions)
            if (isUserLocation) {
                hasUserLocationTracker = true
                invalidateOptionsMenu()
            }
            return marker
        }

        override fun onTrackerConnected(tripTrackerPacket: TripTrackerPacket.LocationOut) {
            Timber.d("onTrackerConnected $tripTrackerPacket")
            if (zoomMode == ZoomMode.STOP) {
                centerToStopAndTrackers()
            }
        }

        override fun onTrackerDisconnected(code: Int) {
            Timber.d("onTrackerDisconnected $code")
            if (zoomMode == ZoomMode.STOP) {
                centerToStopAndTrackers()
            }
        }

        override fun animateMarkerPosition(
                marker: Marker,
                position: LatLng
        ) {
            marker.animateMarkerPosition(position)
            if (zoomMode == ZoomMode.STOP) {
                centerToStopAndTrackers()
            }
        }

        override fun setMyLocationEnabled(enabled: Boolean) {
            // The map's own location layer is switched on only when the controller asks for it and
            // location permission is granted.
            mapController.googleMap?.isMyLocationEnabled =
                    enabled && PermissionUtils.checkLocationPermission(this@StopActivity)

            // Turning the map's location layer on clears the tracker flag, so the focus item is
            // hidden on the next menu preparation.
            if (hasUserLocationTracker && enabled) {
                hasUserLocationTracker = false
                invalidateOptionsMenu()
            }
        }

        override fun onUserMarkerPositionChanged(position: LatLng) {
            // The camera follows the user's marker only in USER mode, and does nothing in STOP or
            // LINE.
            if (zoomMode != ZoomMode.USER) {
                return
            }
            centerTo(position)
        }
    }

    /**
     * Created in onCreate, before onPostCreate reaches bindStop and before onStart or onStop can
     * use it.
     */
    private lateinit var tripTrackerMapController: TripTrackerMapController

    private val stopsDatabaseGateway: StopsDatabaseGateway by lazy {
        StopsDatabaseGateway()
    }
    private val bookmarksRepository: BookmarksRepository by lazy {
        BookmarksRepository()
    }

    /**
     * Polyline variants of the stop's direction, replaced by each successful loadPolylines. While
     * it is empty, bindPolylines draws nothing and never starts loadStops.
     */
    private var polylines: List<PolylineDescriptor> = listOf()
    /**
     * Every stop of the direction except the current one. It feeds the zoomed-in markers and the
     * nearest-stop search in findNearestStop.
     */
    private var stops: MutableList<Stop> = mutableListOf()
    /**
     * Stops after the current one that lie on a polyline variant passing through it. The map
     * wrapper highlights them.
     */
    private var reachableStops = hashSetOf<Stop>()
    /**
     * Union of the stopsMask of every polyline that serves the current stop. Bit i stands for the
     * stop whose order is i + 1.
     */
    private val reachableStopsMask = BitSet()
    /**
     * Stops with stepStyle 2. They are the only markers shown when zoomed out to MIN_ZOOM or less.
     */
    private val headsigns = arrayListOf<Stop>()
    /**
     * Box around every stop of the direction, used by LINE mode. It stays null until loadStops
     * first succeeds.
     */
    private var globalBounds: LatLngBounds? = null
    private var zoomMode: ZoomMode = ZoomMode.STOP
    private var mapPadding: Int = 0
    private var hasUserLocationTracker: Boolean = false
    /**
     * Kept so that onMapReady can hand the alerts to the wrapper when they arrive before the map
     * does.
     */
    private var ongoingAlerts: List<Alert> = listOf()

    private var stop: Stop? = null
    /**
     * Set from the DATE extra or the current time on every loadIntent. It is passed to
     * StopFragment.
     */
    private lateinit var date: Date

    /**
     * Up navigation returns to the Intent the caller put in SOURCE_INTENT, or falls back to
     * MainActivity.
     */
    override fun getParentActivityIntent(): Intent? {
        return intent.getParcelableExtra<Intent>(SOURCE_INTENT) ?: Intent(
            this,
            MainActivity::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        tripTrackerMapController = TripTrackerMapController(this, tripTrackerMapControllerCallback)
        mapPadding = resources.getDimensionPixelOffset(R.dimen.map_padding_large)
    }

    /**
     * The FAB stays hidden until updateBookmarkIcon learns the bookmark state. In landscape it
     * gets no click handler, because bookmarking moves to the menu.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        floatingActionButton?.hide()
        if (!isLandscape()) {
            floatingActionButton?.setOnClickListener { toggleBookmark() }
        }

        // The first intent is read here. Later intents delivered to this instance go through
        // onNewIntent and replace the stop shown.
        loadIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        loadIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_stop, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The bookmark menu item is shown on tablets or in landscape. Its icon comes from the
        // cached isBookmarked.
        menu.findItem(R.id.menuBookmark)?.run {
            isVisible = this@StopActivity.isTablet() || isLandscape()
            icon = getBitmapDrawable(isBookmarked)
        }

        // Zoom-in is offered only in LINE mode, and zoom-out only in STOP or USER mode, so each
        // toggles to the other view.
        menu.findItem(R.id.menuZoomIn).isVisible = zoomMode == ZoomMode.LINE
        menu.findItem(R.id.menuZoomOut).isVisible = zoomMode == ZoomMode.STOP || zoomMode == ZoomMode.USER
        // Visible only while a user-location tracker marker exists. The icon shows whether
        // focusing is currently on.
        menu.findItem(R.id.menuFocusUserLocation)?.run {
            isVisible = hasUserLocationTracker
            setIcon(
                when (zoomMode) {
                    ZoomMode.USER -> R.drawable.ic_focus_user_location_off
                    else -> R.drawable.ic_gps_24dp
                }
            )
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuBookmark -> {
                toggleBookmark()
                true
            }
            R.id.menuZoomIn -> {
                setZoomMode(ZoomMode.STOP)
                true
            }
            R.id.menuZoomOut -> {
                setZoomMode(ZoomMode.LINE)
                true
            }
            R.id.menuFocusUserLocation -> {
                // The focus item toggles between following the user and STOP mode.
                if (zoomMode == ZoomMode.USER) {
                    setZoomMode(ZoomMode.STOP)
                } else {
                    setZoomMode(ZoomMode.USER)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Timber.i("onMapReady")
        super.onMapReady(googleMap)

        // The wrapper only exists once the map is ready. Reachable stops are passed only if a stop
        // has been bound, and cached alerts are passed in case they arrived first.
        stopMapWrapper = StopMapWrapper(this, mapController.googleMap!!)
        stop?.let { stopMapWrapper?.setReachableStops(reachableStops) }
        stopMapWrapper?.setAlerts(ongoingAlerts)

        googleMap.setOnCameraMoveListener(this)
        googleMap.setOnMarkerClickListener(this)

        // Data that arrived before the map was ready is drawn now. Each bind method still returns
        // early if its own data is missing.
        bindMarker()
        bindStops()
        bindPolylines()
    }

    override fun onStart() {
        super.onStart()
        stop?.let {
            // Reconnects when the activity becomes visible again. For a stop bound later, bindStop
            // connects on its own.
            tripTrackerMapController.connect(it.routeCode, it.directionCode)
        }
    }

    override fun onStop() {
        // Trackers are disconnected before the base class stops, so no updates are handled while
        // hidden.
        tripTrackerMapController.disconnect()
        super.onStop()
    }

    private fun loadIntent(intent: Intent) {
        Timber.i("loadIntent")

        // With no DATE extra, the time of this call is used.
        date = intent.getLongExtra(DATE, System.currentTimeMillis()).let(::Date)
        if (intent.getBooleanExtra(CENTER_TO_USER_LOCATION, false)) {
            // USER mode is set before any stop is known. If no session marker exists yet, the
            // camera stays put, but the mode remains USER.
            setZoomMode(ZoomMode.USER)
        }

        // A parcelled Stop takes precedence. Otherwise both a route code and a stop code are
        // needed, and the direction code may be null.
        val stop = intent.getParcelableExtra<Stop>(STOP)
        when {
            stop != null ->
                bindStop(stop)
            else -> {
                val routeCode = intent.getStringExtra(ROUTE_CODE)
                val directionCode = intent.getStringExtra(DIRECTION_CODE)
                val stopCode = intent.getStringExtra(STOP_CODE)
                when {
                    routeCode != null && stopCode != null -> loadStop(
                        routeCode,
                        directionCode,
                        stopCode
                    )
                    else -> {
                        Timber.w("No stop, routeCode and stopCode")
                        // A new intent without stop data leaves an already shown stop in place.
                        // Only a first load with nothing to show closes the screen.
                        if (this.stop == null) {
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun loadStop(routeCode: String, directionCode: String?, stopCode: String) {
        Timber.d("loadStop $routeCode $directionCode $stopCode")

        execute(
            block = {
                if (directionCode == null) {
                    // The !! turns a stop missing from the database into an error, so onError
                    // closes the activity.
                    stopsDatabaseGateway.getStop(routeCode, stopCode)!!
                } else {
                    stopsDatabaseGateway.getStop(routeCode, directionCode, stopCode)!!
                }
            },
            onSuccess = ::bindStop,
            onError = {
                Timber.e(it, "loadStop ${it.message}")
                finish()
            }
        )
    }

    /**
     * Resets everything tied to the previous stop before loading the new one. Reachable data is
     * cleared first so old highlights don't remain while polylines reload.
     */
    private fun bindStop(stop: Stop) {
        Timber.v("bindStop $stop")

        this.stop = stop
        reachableStopsMask.clear()
        reachableStops.clear()
        stopMapWrapper?.setReachableStops(reachableStops)

        removeMarker()
        // Clears shapes already on the map, such as the previous stop's polylines.
        mapController.clear()
        hideProgressBar()
        setBookmarkIcon()
        setColor(stop)

        // The stop marker is drawn at once. Polylines, then stops, and alerts follow
        // asynchronously through their load methods.
        bindMarker()
        loadPolylines(stop)
        loadTraffics(stop)

        // commitAllowingStateLoss lets the replace go through after state has been saved, which
        // plain commit rejects with an exception. bindStop can run from an async onSuccess.
        StopFragment.create(stop, date).run {
            supportFragmentManager.beginTransaction()
                .replace(R.id.bottomSheet, this, "StopFragment")
                .commitAllowingStateLoss()
        }

        tripTrackerMapController.run {
            // Any connection for a previous stop (open, still connecting or waiting to retry) is
            // closed first. onStart also connects once a stop is known.
            disconnect()
            // connect is called for the new route and direction after any previous connection is
            // dropped.
            connect(stop.routeCode, stop.directionCode)
        }

        FirebaseEvents.logStopPoint(stop)
    }

    private fun bindMarker() {
        // Runs both from bindStop and onMapReady, and draws only when the map and a stop are both
        // present.
        if (!mapController.isMapReady()) return
        val stop = stop ?: return

        Timber.v("bindMarker")

        val options = MarkerOptions()
            .icon(MapUtils.createEquipmentMarker(this, stop.backColor))
            .position(stop.position)

        setMarker(options)
    }

    private fun loadPolylines(stop: Stop) {
        Timber.d("loadPolylines")

        execute(
            block = {
                PolylinesDatabaseGateway().getPolylines(stop.directionId)
            },
            onSuccess = {
                polylines = it
                bindPolylines()
            },
            onError = {
                Timber.e(it, "loadPolylines ${it.message}")
            }
        )
    }

    private fun bindPolylines() {
        val mapController = mapController
        if (!mapController.isMapReady() || polylines.isEmpty()) return
        val stop = stop ?: return

        Timber.v("bindPolylines ${polylines.size}")

        val width = resources.getDimension(R.dimen.map_polyline_width)
        val borderWidth = resources.getDimension(R.dimen.map_polyline_borderWidth)
        // Each variant is drawn in the route colour from the current stop onward, and in the light
        // colour for the part before it or for the whole variant if it doesn't serve the stop.
        polylines.forEach { polyline ->
            val points = polyline.points
            val stopsMask = polyline.stopsMask
            val color = stop.backColor
            val lightColor = stop.lightColor

            // Bit order - 1 marks whether this variant serves the current stop. For example, stop
            // order 1 reads bit 0.
            if (stopsMask[stop.order - 1]) {
                // With locationIndex 3 on a 10-point path, the dark line (zIndex 2) takes points 4
                // to 9. The narrower light line takes points 0 to 4, so both share point 4 and
                // join, and the segment holding the stop is light. A result of -1 makes the dark
                // line cover the whole path.
                val locationIndex = findLocationOnPath(stop.position, points)
                mapController.addPolyline(
                    createPolyline(
                        width, color, points.subList(locationIndex + 1, points.size), 2f
                    )
                )
                mapController.addPolyline(
                    createPolyline(
                        width - borderWidth,
                        lightColor,
                        points.subList(0, locationIndex + 2),
                        1f
                    )
                )
                // Merges this variant's stops into the reachable mask. OR is idempotent, so
                // drawing again keeps the same mask.
                reachableStopsMask.or(stopsMask)
            } else {
                mapController.addPolyline(createPolyline(width - borderWidth, lightColor, points, 1f))
            }
        }

        // Stops are loaded only after the mask is complete, because loadStops reads it to pick
        // reachable stops.
        loadStops()
    }

    private fun createPolyline(
            width: Float,
            @ColorInt color: Int, points: List<LatLng>,
            zIndex: Float
    ): PolylineOptions = PolylineOptions()
        .width(width)
        .color(color)
        .endCap(RoundCap())
        .zIndex(zIndex)
        .startCap(RoundCap())
        .addAll(points)

    /**
     * Finds the index of the path segment near the location, widening the tolerance until one is found.
     */
    @Suppress("UnnecessaryVariable")
    private fun findLocationOnPath(lng: LatLng, list: List<LatLng>): Int {
        var tolerance = 2.0
        var pos = 0

        var locationIndex: Int
        do {
            // Tolerance is in metres, and geodesic is false. The loop makes at most 21 attempts,
            // with tolerances 2, 4, … 42, and returns -1 if no segment is that close.
            locationIndex = PolyUtil.locationIndexOnPath(lng, list, false, tolerance)
            tolerance += 2
        } while (locationIndex == -1 && pos++ < 20)
        return locationIndex
    }

    private fun loadTraffics(stop: Stop) {
        Timber.d("loadTraffics")

        execute(
            block = {
                trafficDatabaseGateway.getByRouteDirectionsAndOngoing(stop.routeCode, stop.directionCode)
            },
            onSuccess = ::bindTraffics,
            onError = {
                Timber.e(it, "loadTraffics ${it.message}")
            }
        )
    }

    private fun bindTraffics(alerts: List<Alert>) {
        Timber.d("bindTraffics $alerts")
        // Cached before the wrapper check, so onMapReady can apply alerts that came first.
        ongoingAlerts = alerts

        stopMapWrapper?.run {
            setAlerts(alerts)
        } ?: return
    }

    private fun loadStops() {
        Timber.d("loadStops")

        // The stop is captured, so the loop compares against the stop that was bound when loading
        // started.
        val currentStop = stop ?: return
        execute(
            block = {
                stopsDatabaseGateway.getStops(currentStop.directionId)
            },
            onSuccess = { list ->
                stops = arrayListOf()
                headsigns.clear()
                list.forEach { stop ->
                    if (stop.stopId != currentStop.stopId) {
                        // The current stop is left out, because it has its own marker from
                        // bindMarker.
                        stops.add(stop)
                    }
                    // Step style of headsign stops
                    if (stop.stepStyle == 2) {
                        headsigns.add(stop)
                    }
                    // A stop is reachable only if a serving variant covers it and it comes after
                    // the current stop. With current order 4 and mask bits 0–9 set, orders 5 to 10
                    // qualify.
                    if (reachableStopsMask[stop.order - 1] && stop.order > currentStop.order) {
                        reachableStops.add(stop)
                    }
                }
                stopMapWrapper?.setReachableStops(reachableStops)

                computeBounds(list)
                bindStops()
            },
            onError = {
                Timber.e(it, "loadStops ${it.message}")
            }
        )
    }

    private fun computeBounds(list: List<Stop>) {
        // Extremes start inverted, so the first stop sets all four bounds. The list includes the
        // current stop.
        var minLat = 90.0
        var maxLat = -90.0
        var minLng = 180.0
        var maxLng = -180.0

        list.forEach { stop ->
            minLat = min(minLat, stop.latitude)
            maxLat = max(maxLat, stop.latitude)
            minLng = min(minLng, stop.longitude)
            maxLng = max(maxLng, stop.longitude)
        }

        val northEast = LatLng(maxLat, maxLng)
        val southWest = LatLng(minLat, minLng)

        globalBounds = LatLngBounds(southWest, northEast)
    }

    private fun bindStops() {
        if (!mapController.isMapReady()) return
        // Nothing is drawn until loadStops has filled stops. onMapReady calls this again for the
        // case where the map came later.
        if (stops.isEmpty()) return
        val stop = stop ?: return

        Timber.v("bindStops")

        // Recolours the wrapper for the route, then swaps in every non-current stop. onCameraMove
        // may later switch to headsigns only.
        stopMapWrapper?.run {
            setColor(this@StopActivity, stop.backColor, stop.lightColor)
            removeMarkers()
            addItems(stops)
        }

        // In STOP mode the camera is re-fitted to the stop and any approaching trackers.
        if (zoomMode == ZoomMode.STOP) {
            centerToStopAndTrackers()
        }
    }

    private fun setColor(stop: Stop) {
        val routeColor = stop.backColor
        // The bottom sheet, the tracker markers and the FAB all take their colours from the stop's
        // backColor.
        val routeColorPalette = RouteColorPalette.of(this, stop.backColor)

        setBottomSheetTint(routeColorPalette.surfaceContainer)
        tripTrackerMapController.tintColor = routeColor

        floatingActionButton?.run {
            setRippleColor(routeColorPalette.highlight)
            backgroundTintList = ColorStateList.valueOf(routeColorPalette.surfaceBright)
            imageTintList = ColorStateList.valueOf(routeColorPalette.primary)
        }
    }

    /**
     * Read by onPrepareOptionsMenu and set only by updateBookmarkIcon.
     */
    private var isBookmarked: Boolean = false
    private fun setBookmarkIcon() {
        val stop = stop ?: return

        Timber.d("setBookmarkIcon")

        // The result comes back to updateBookmarkIcon. No error handler is given.
        execute(
            block = {
                bookmarksRepository.isBookmarked(stop)
            },
            onSuccess = ::updateBookmarkIcon
        )
    }

    private fun updateBookmarkIcon(isBookmarked: Boolean) {
        Timber.d("updateBookmarkIcon $isBookmarked")

        this.isBookmarked = isBookmarked

        // The menu is rebuilt, so onPrepareOptionsMenu picks up the new icon.
        invalidateOptionsMenu()

        getBitmapDrawable(isBookmarked).let { drawable ->
            if (!isLandscape()) {
                floatingActionButton?.run {
                    setImageDrawable(drawable)
                    show()
                }
            }
        }
    }

    /**
     * Change zoom mode
     *
     * @param zoomMode ZoomMode
     */
    private fun setZoomMode(zoomMode: ZoomMode) {
        Timber.d("setZoomMode $zoomMode")

        // The mode is stored even when no camera move happens, so later events still follow it.
        this.zoomMode = zoomMode
        when (zoomMode) {
            ZoomMode.STOP ->
                stop?.run {
                    // STOP centres on the stop position alone. Trackers are added to the frame
                    // only by centerToStopAndTrackers.
                    centerTo(position)
                }
            ZoomMode.LINE ->
                globalBounds?.run {
                    centerTo(this)
                }
            ZoomMode.USER -> centerToUserLocation()
        }

        invalidateOptionsMenu()
    }

    private fun centerToUserLocation() {
        Timber.d("centerToUserLocation")

        // Does nothing while the tracker controller has no marker for the current session.
        tripTrackerMapController.currentSessionMarker?.run {
            centerTo(this)
        }
    }

    private fun centerToStopAndTrackers() {
        Timber.d("centerToStopAndTrackers ${stop?.stopCode} ${stops.size}")

        val currentStop = stop ?: return
        // Tracker positions are read before execute, so the block works on that snapshot.
        val trackerPositions = tripTrackerMapController.getTrackerPositions()

        execute(
            block = {
                trackerPositions.mapNotNull {
                    val nearestStop = findNearestStop(it) ?: return@mapNotNull null

                    // Only trackers whose nearest stop lies up to five stops before the current
                    // one are kept. With current order 12, nearest orders 7 to 11 pass, and
                    // trackers at the stop or beyond it are dropped.
                    if (currentStop.order - 5 <= nearestStop.order
                        && nearestStop.order < currentStop.order
                    ) {
                        it
                    } else {
                        null
                    }
                }
            },
            onSuccess = { positions ->
                Timber.v("findNearestStop = ${positions.size}")
                if (positions.isEmpty()) {
                    // With no approaching tracker, the camera centres on the stop alone. Otherwise
                    // it fits a box around the stop and those trackers.
                    centerTo(currentStop.position)
                } else {
                    LatLngBounds.builder()
                        .include(currentStop.position)
                        .apply {
                            positions.forEach(::include)
                        }
                        .build()
                        .also(::centerTo)
                }
            },
            onError = {
                Timber.e(it, "centerToStopAndTrackers ${it.message}")
            }
        )
    }

    private fun findNearestStop(location: LatLng): Stop? {
        var minDistance = Float.MAX_VALUE
        var result: Stop? = null
        // Linear scan over stops, which leaves out the current stop, so that stop is never
        // returned. On equal distances the first stop wins, and an empty list gives null.
        stops.forEach { stop ->
            val distance = stop.getDistanceTo(location)
            if (distance < minDistance) {
                result = stop
                minDistance = distance
            }
        }
        return result
    }

    private fun toggleBookmark() {
        Timber.d("toggleBookmark")
        val stop = this.stop ?: return

        execute(
            block = {
                bookmarksRepository.toggleBookmark(this, stop)
            },
            onSuccess = {
                updateBookmarkIcon(it != null)
                it?.run { askForGroup(it) }
            },
            onError = {
                Timber.e(it, "toggleBookmark ${it.message}")
            }
        )
    }

    private fun askForGroup(bookmark: StopBookmark) {
        Timber.d("askForGroup $bookmark")

        execute(
            block = {
                val bookmarks = listOf(bookmark)
                GroupDialogFragment.Builder(
                    R.string.ui_groups_assign_title,
                    R.string.ui_groups_assign_positive,
                    R.string.ui_groups_assign_negative,
                    bookmarks,
                    true
                ).build(this)
            },
            onSuccess = {
                it?.show(supportFragmentManager, "GroupDialogFragment")
            },
            onError = {
                Timber.e(it, "askForGroup ${it.message}")
                CrashlyticsUtils.logException(it)
            }
        )
    }

    private fun getBitmapDrawable(isBookmarked: Boolean): Drawable =
        ContextCompat.getDrawable(
            this,
            if (isBookmarked) R.drawable.ic_favorite_24dp else R.drawable.ic_favorite_outline
        )!!
            .mutate()

    override fun assignWithGroups(
        items: List<StopBookmark>,
        groupIds: LongArray,
        selectState: BooleanArray
    ) {
        Timber.d("assignWithGroups $items $groupIds $selectState")

        execute(
            block = {
                for (item in items) {
                    // groupIds and selectState are parallel arrays. With groupIds [3, 7] and
                    // selectState [true, false], each item is assigned to group 3 only. Unselected
                    // groups are not removed.
                    groupIds.forEachIndexed { i, groupId ->
                        if (selectState[i]) {
                            bookmarksRepository.assignGroup(this, item, groupId)
                        }
                    }
                }
            },
            onSuccess = {}
        )
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        Timber.d("onMarkerClick ${marker.id} $marker")

        // All three handlers run on every tap, and each returns early unless the marker is its
        // kind: tracker tag, stop item or alert item.
        onBusMarkerClick(marker)
        onStopMarkerClick(marker)
        onAlertMarkerClick(marker)
        // Returning true consumes the tap, so the map's default centring and info window don't
        // happen.
        return true
    }

    private fun onBusMarkerClick(marker: Marker) {
        val value = marker.tag as? TripTrackerPacket.LocationOut ?: return
        Timber.d("onBusMarkerClick $value")

        // The current session id lets the sheet tell the user's own trip apart from other
        // trackers.
        TripTrackerMarkerInfoBottomSheetDialogFragment.create(value, tripTrackerMapController.currentSessionId)
            .show(supportFragmentManager, "TripTrackerMarkerInfoBottomSheetDialogFragment")
    }

    private fun onStopMarkerClick(marker: Marker) {
        val stopMapWrapper = stopMapWrapper ?: return
        val stop = stopMapWrapper.getItemByMarker(marker) as? Stop ?: return
        Timber.d("onStopMarkerClick $stop")

        // The first tap on a stop selects it in the wrapper. A tap on a stop already shown in
        // detail opens a new StopActivity for it.
        if (stopMapWrapper.isDetailed(stop.stopId)) {
            startActivity(create(this, stop))
        } else {
            stopMapWrapper.select(stop)
        }
    }

    private fun onAlertMarkerClick(marker: Marker) {
        val stopMapWrapper = stopMapWrapper ?: return
        val trafficItem = stopMapWrapper.getTrafficItemByMarker(marker) ?: return
        // The alert is looked up by the stop code of the tapped alert item.
        val alert = stopMapWrapper.getAlert(trafficItem.stopCode) ?: return
        Timber.d("onAlertMarkerClick $alert")

        startActivity(AlertDetailActivity.create(this, alert))
    }

    /**
     * Called when camera has moved
     */
    override fun onCameraMove() {
        val stopMapWrapper = stopMapWrapper ?: return

        val googleMap = mapController.googleMap!!
        val zoom = googleMap.cameraPosition.zoom
        // The wrapper gets every zoom change. At exactly MIN_ZOOM the map counts as zoomed out.
        stopMapWrapper.setMapZoom(zoom)

        if (zoom > MIN_ZOOM) {
            onStopVisible()
        } else {
            onStopInvisible()
        }
    }

    /**
     * True while the headsign-only set is on the map, and false while every stop is shown.
     */
    private var stopsVisible = false
    private var stopMapWrapper: StopMapWrapper? = null

    /**
     * Called when camera is zoomed
     */
    private fun onStopVisible() {
        val stopMapWrapper = stopMapWrapper ?: return

        // Markers are swapped only when the zoom crosses MIN_ZOOM. For example, going from 14 to
        // 12 switches to headsigns once, and later moves at 11 only refresh.
        if (!stopsVisible) {
            stopMapWrapper.refreshMarkers()
        } else {
            stopMapWrapper.run {
                removeMarkers()
                // A copy is passed, so later changes to stops don't reach the wrapper's list.
                addItems(stops.toList())
            }
            stopsVisible = false
        }
    }

    /**
     * Called when camera is unzoomed
     */
    private fun onStopInvisible() {
        val stopMapWrapper = stopMapWrapper ?: return

        if (stopsVisible) {
            stopMapWrapper.refreshMarkers()
        } else {
            stopMapWrapper.run {
                removeMarkers()
                // A copy of headsigns is passed, for the same reason as the full list.
                addItems(headsigns.toList())
            }
            stopsVisible = true
        }
    }

    override fun onTripStopSelected(tripStop: TripStop) {
        // Fired when a stop is chosen in the bottom sheet. The camera moves without changing
        // zoomMode.
        mapController.animateCamera(tripStop.position)
    }

    /**
     * Specifies how the map should zoom and center.
     */
    private enum class ZoomMode {
        /**
         * STOP frames the stop and approaching trackers, LINE the whole direction, and USER
         * follows the user's session marker.
         */
        STOP,
        LINE,
        USER,
    }

    companion object {

        /**
         * Zoom level above which every stop is drawn. At it or below, only headsigns are drawn.
         */
        const val MIN_ZOOM = 13f

        /**
         * Extra holding the Intent that Up navigation returns to.
         */
        private const val SOURCE_INTENT = "StopActivity.SOURCE_INTENT"

        private const val ROUTE_CODE = "StopActivity.ROUTE_CODE"
        private const val DIRECTION_CODE = "StopActivity.DIRECTION_CODE"
        private const val STOP_CODE = "StopActivity.STOP_CODE"
        private const val DATE = "StopActivity.DATE"
        /**
         * Only createForTracker sets this flag to true.
         */
        private const val CENTER_TO_USER_LOCATION = "StopActivity.CENTER_TO_USER_LOCATION"
        /**
         * When present, this parcel is used in place of the route, direction and stop code extras.
         */
        private const val STOP = "StopActivity.STOP"

        /**
         * Prepare intent to start activity from route code and stop code
         *
         * @param context  Context
         * @param routeCode String
         * @param directionCode String
         * @param stopCode String
         * @return Intent
         */
        fun create(
                context: Context,
                routeCode: String,
                directionCode: String?,
                stopCode: String,
                date: Long = System.currentTimeMillis(),
                sourceIntent: Intent? = null,
        ): Intent = Intent(context, StopActivity::class.java)
            .putExtra(ROUTE_CODE, routeCode)
            .putExtra(DIRECTION_CODE, directionCode)
            .putExtra(STOP_CODE, stopCode)
            .putExtra(DATE, date)
            .putExtra(SOURCE_INTENT, sourceIntent)

        /**
         * Prepare intent to start activity from full Stop object
         *
         * @param context Context
         * @param stop    Stop
         * @return Intent
         */
        fun create(context: Context, stop: Stop, date: Date, intent: Intent? = null): Intent =
            create(context, stop, date.time, false, intent)

        /**
         * Prepare intent to start activity from full Stop object
         *
         * @param context Context
         * @param stop    Stop
         * @return Intent
         */
        fun createForTracker(context: Context, stop: Stop, date: Date): Intent =
            create(context, stop, date.time, true)

        /**
         * Prepare intent to start activity from full Stop object
         *
         * @param context Context
         * @param stop    Stop
         * @return Intent
         */
        fun create(
                context: Context,
                stop: Stop,
                date: Long = System.currentTimeMillis(),
                centerToUserLocation: Boolean = false,
                sourceIntent: Intent? = null,
        ): Intent = Intent(context, StopActivity::class.java)
            .putExtra(STOP, stop)
            .putExtra(DATE, date)
            .putExtra(CENTER_TO_USER_LOCATION, centerToUserLocation)
            .putExtra(SOURCE_INTENT, sourceIntent)

        /**
         * Prepare intent to start activity from full Stop object
         *
         * @param stop    Stop
         * @return Intent
         */
        fun edit(intent: Intent, stop: Stop, date: Long = System.currentTimeMillis()): Intent = intent
            .putExtra(STOP, stop)
            .putExtra(DATE, date)
    }

}
