/*
 * Shows one itinerary, passed as a parcelable intent extra, on a Google map, with its details
 * fragment in the bottom sheet. onCreate reads the itinerary, sets up the floating button and adds
 * the fragment. onMapReady then creates a LegMapWrapper and starts two background builds. One
 * build turns transit and bike legs into map markers. The other draws the leg polylines and, while
 * decoding them, widens the min/max extents that later become the whole-itinerary bounds. Camera
 * moves switch between showing only the trip endpoints and showing every stop, while bookmarking,
 * notifications and map-snapshot sharing are tracked through ItineraryNotificationsManager and a
 * local broadcast.
 */
package net.garvotia.itineraries.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import net.garvotia.R
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.bikes.data.model.Bike
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.system.NotificationDeleteReceiver
import net.garvotia.core.ui.MapViewBaseActivity
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_BIKE
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_STOP
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.Itinerary.Leg
import net.garvotia.itineraries.data.model.Itinerary.Place
import net.garvotia.itineraries.data.model.LegEquipment
import net.garvotia.itineraries.domain.ItineraryNotificationsManager
import net.garvotia.itineraries.domain.ItineraryTripReportHelper
import net.garvotia.itineraries.domain.LocalItineraryManager
import net.garvotia.itineraries.domain.PolylineDecoder
import net.garvotia.itineraries.system.ItineraryReminderReceiver
import net.garvotia.itineraries.ui.map.LegMapWrapper
import net.garvotia.stations.ui.StationActivity
import timber.log.Timber

/**
 * Acts as its own listener for map taps, marker taps, camera moves, snapshots and map readiness,
 * and as the details fragment's callback so a tapped leg zooms the map.
 */
class ItineraryDetailsActivity : MapViewBaseActivity(),
        OnMapClickListener,
        OnMarkerClickListener,
        OnCameraMoveListener,
        SnapshotReadyCallback,
        OnMapReadyCallback,
        ItineraryDetailsFragment.Callback {

    /**
     * Assigned in onCreate from the intent extra; when the extra is absent the activity finishes
     * and returns before the rest of onCreate runs.
     */
    private lateinit var itinerary: Itinerary

    /**
     * Pixel padding passed to every camera move and animation so the framed bounds keep a margin
     * from the map edges.
     */
    private var mapPadding: Int = 0

    /**
     * Null until onMapReady; code that may run earlier, such as fetchBikes, keeps its data in
     * fields and onMapReady hands it over.
     */
    private var mapWrapper: LegMapWrapper? = null
    /**
     * The last shared map image; later shares reuse it instead of taking a new snapshot, and
     * onDestroy deletes it.
     */
    private var snapshotFile: File? = null

    private lateinit var itineraryNotificationsManager: ItineraryNotificationsManager
    private lateinit var equipmentsDatabaseGateway: EquipmentsDatabaseGateway
    private lateinit var bikesRepository: BikesRepository

    /**
     * Area the camera frames: the whole itinerary, or a single leg after onLegClick; center() does
     * nothing while it is null.
     */
    private var currentBounds: LatLngBounds? = null
    /**
     * Built by computeBounds from the extents gathered while decoding polylines, so it stays null
     * until createPolylines succeeds.
     */
    private var globalBounds: LatLngBounds? = null
    /**
     * Passed as the first LegEquipment constructor argument and incremented once per created item,
     * so values never repeat within this activity, even across legs.
     */
    private var legCountId = 0
    /**
     * Drives bookmarkIcon; invalidateFab rereads it from the notifications manager rather than
     * trusting the last toggle.
     */
    private var isBookmarked = false

    /**
     * Registered in onStart and unregistered in onStop. A deletion broadcast sent while the
     * activity is stopped is therefore missed here, and onResume's invalidateFab rereads the
     * bookmark state instead.
     */
    private val onNotificationDeleted: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("NotificationDeleteReceiver.ACTION_NOTIFICATION_DELETED" == intent.action) {
                // Defaults to 0 when the extra is missing, so only a matching itinerary id
                // triggers the reset below.
                val id = intent.getIntExtra("NotificationDeleteReceiver.EXTRA_ID", 0)
                if (id == itinerary.id) {
                    itineraryNotificationsManager.unregisterNotification(id)
                    isBookmarked = false
                    invalidateOptionsMenu()
                    invalidateFab()
                }
            }
        }
    }

    /**
     * Holds just the first and last marker of the whole itinerary, shown when zoomed out.
     */
    private val mainLegEquipments: MutableList<LegEquipment> = mutableListOf()
    /**
     * Every marker including intermediate stops, shown from zoom 13 up; the endpoint objects in
     * mainLegEquipments are also elements of this list.
     */
    private val legEquipments: MutableList<LegEquipment> = mutableListOf()
    /**
     * Cache of the last bike fetch, so bikes that arrive before the map exists are still applied
     * in onMapReady.
     */
    private val bikes: MutableList<Bike> = mutableListOf()

    /**
     * Extents start inverted so the first decoded point sets both min and max; e.g. a first point
     * at latitude 45.1 makes minLatitude and maxLatitude both 45.1.
     */
    private var minLatitude = 90f
    private var maxLatitude = -90f
    private var minLongitude = 180f
    private var maxLongitude = -180f

    /**
     * Starts at -1 so the first real camera zoom, always 0 or more, counts as a change.
     */
    private var lastZoom = -1
    /**
     * Forces the first updateMap to swap marker sets regardless of the current mode flag.
     */
    private var isFirstCameraMove = true
    /**
     * True while only the endpoint markers are on the map. It starts false even though neither set
     * has been added yet, which is why isFirstCameraMove and forceUpdate are needed.
     */
    private var mapModeMainEquipment = AtomicBoolean(false)

    /**
     * When true, the portrait button toggles the bookmark; when false, it returns to the whole
     * itinerary. In landscape the button only resets bounds and is visible only while this is
     * false.
     */
    private var isFabModeBookmark = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")

        super.onCreate(savedInstanceState)

        // Without an itinerary nothing can be shown, so the activity finishes at once and skips
        // all setup.
        intent.getParcelableExtra<Itinerary>(EXTRA_ITINERARY)?.let {
            itinerary = it
        } ?: run {
            finish()
            return
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        mapPadding = resources.getDimensionPixelOffset(R.dimen.map_padding)
        itineraryNotificationsManager = ItineraryNotificationsManager(this)
        equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
        bikesRepository = BikesRepository()

        // In landscape the bookmark lives in the options menu (see onPrepareOptionsMenu), so the
        // button starts hidden as a zoom-out control.
        if (isLandscape()) {
            floatingActionButton?.let {
                it.setImageResource(R.drawable.ic_map_zoom_out)
                it.setOnClickListener { resetMapBounds() }
                it.hide()
            }
        } else {
            floatingActionButton?.let {
                it.setImageResource(bookmarkIcon)
                // The action is chosen at click time from isFabModeBookmark, so the same listener
                // serves both button modes.
                it.setOnClickListener {
                    if (isFabModeBookmark)
                        toggleBookmark()
                    else
                        resetMapBounds()
                }
                it.show()
            }
        }

        // Does not need the map; markers and polylines are added later from onMapReady.
        bindItinerary(itinerary)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_itinerary_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // The menu bookmark appears only in landscape, where the button is not used for it;
        // mutate() keeps the white tint from spreading to other users of the same drawable.
        menu.findItem(R.id.menuBookmark)?.let {
            it.isVisible = isLandscape()
            it.icon = ContextCompat.getDrawable(this, bookmarkIcon)?.mutate()?.apply { DrawableCompat.setTint(this, Color.WHITE) }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // let { true } runs the action and reports the item as handled.
            R.id.menuShare -> share().let { true }
            R.id.menuBookmark -> toggleBookmark().let { true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reuses the cached image when one exists; otherwise the snapshot is taken asynchronously, and
     * the analytics event is logged before that snapshot finishes.
     */
    private fun share() {
        Timber.d("share %s", itinerary)

        snapshotFile?.let { share(it) }
                ?: takeSnapshotAndShare()

        FirebaseEvents.logItineraryShare(itinerary)
    }

    private fun takeSnapshotAndShare() {
        val googleMap = mapController.googleMap!!
        googleMap.snapshot { bitmap ->
            // Remove map controls and borders if set.
            val (left, top, right, bottom) = listOf(mapController.mapPaddingStart, mapController.mapPaddingTop, 0, mapController.mapPaddingBottom)
            val fullBitmap = Bitmap.createBitmap(bitmap!!.width - left - right,
                    bitmap.height - top - bottom,
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(fullBitmap)
            canvas.drawBitmap(bitmap, -left.toFloat(), -top.toFloat(), null)

            // Save image
            val dir = File(filesDir, "public").apply { mkdirs() }
            val file = File(dir, "itinerary" + itinerary.id + ".png")
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            FileOutputStream(file).use { out -> fullBitmap.compress(Bitmap.CompressFormat.PNG, 90, out) }

            // Launch share intent
            share(file)
        }
    }

    /**
     * Sends the trip report as text, the destination as subject and the image as a content URI
     * from FileProvider. The file is cached only after the chooser starts, so the next share skips
     * the snapshot.
     */
    private fun share(file: File) {
        val uriToImage = FileProvider.getUriForFile(this, "net.garvotia.shared", file)

        val textBuilder = ItineraryTripReportHelper(this)
        val tripReport = textBuilder.build(itinerary)

        val shareIntent = with(Intent(Intent.ACTION_SEND)) {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, itinerary.destination)
            putExtra(Intent.EXTRA_TEXT, tripReport.toString())
            putExtra(Intent.EXTRA_STREAM, uriToImage)

            // with returns this last expression, so shareIntent is the chooser wrapping the send
            // intent.
            Intent.createChooser(this, getString(R.string.ui_share))
        }

        startActivity(shareIntent)
        snapshotFile = file
    }

    /**
     * Bikes are fetched only for itineraries with a bike leg. The fragment is added only when no
     * fragment with that tag exists, so after recreation the restored one is kept instead of a
     * second copy being stacked.
     */
    private fun bindItinerary(itinerary: Itinerary) {
        Timber.d("bindItinerary %s", itinerary)

        if (itinerary.hasBikesLeg()) {
            fetchBikes()
        }

        if (supportFragmentManager.findFragmentByTag("ItineraryFragment") == null) {
            val fragment = ItineraryDetailsFragment.create(itinerary)

            supportFragmentManager.beginTransaction().run {
                add(R.id.bottomSheet, fragment, "ItineraryFragment")
                commit()
            }
        }

        hideProgressBar()
    }

    /**
     * execute runs block and then hands its result to onSuccess or its error to onError. A success
     * replaces the whole cache and, when the map is ready, pushes the bikes to the wrapper at
     * once.
     */
    private fun fetchBikes() {
        Timber.d("fetchBikes")
        execute(
                block = { bikesRepository.getAll(this@ItineraryDetailsActivity) },
                onSuccess = {
                    bikes.clear()
                    bikes.addAll(it)
                    mapWrapper?.setBikes(it)
                },
                onError = { Timber.e(it, "fetchBikes") }
        )
    }

    /**
     * Paired with the unregister in onStop, so deletion broadcasts are handled only while the
     * activity is visible.
     */
    override fun onStart() {
        Timber.d("onStart")
        super.onStart()

        val intentFilter = IntentFilter("NotificationDeleteReceiver.ACTION_NOTIFICATION_DELETED")
        registerLocalReceiver(onNotificationDeleted, intentFilter)
    }

    /**
     * Re-syncs the bookmark icon with the manager, which may have changed while the activity was
     * in the background.
     */
    override fun onResume() {
        Timber.d("onResume")
        super.onResume()

        invalidateFab()
    }

    override fun onStop() {
        Timber.d("onStop")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotificationDeleted)
        super.onStop()
    }

    /**
     * Removes the shared image; a share after recreation takes a new snapshot.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")
        snapshotFile?.delete()
        super.onDestroy()
    }

    /**
     * The my-location layer is enabled only with location permission, while the built-in location,
     * rotation, toolbar and compass controls stay off.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        Timber.d("onMapReady")

        googleMap.run {
            setOnCameraMoveListener(this@ItineraryDetailsActivity)
            setOnMarkerClickListener(this@ItineraryDetailsActivity)
            setOnMapClickListener(this@ItineraryDetailsActivity)

            if (PermissionUtils.checkLocationPermission(this@ItineraryDetailsActivity))
                isMyLocationEnabled = true

            uiSettings.run {
                isMyLocationButtonEnabled = false
                isRotateGesturesEnabled = false
                isMapToolbarEnabled = false
                isCompassEnabled = false
            }
        }

        mapWrapper = LegMapWrapper(this, googleMap)
        // Hands over any bikes fetched before the map existed.
        mapWrapper!!.setBikes(bikes)

        // The end marker uses the last leg's destination; the !! requires at least one leg with a
        // non-null to.
        val to = itinerary.legs.last().to!!

        googleMap.addMarker(createMarkerOptions(to.position, R.drawable.ic_marker_end_24dp))
        // Starts both background builds; the camera is first positioned when the polylines are
        // ready.
        showItinerary()
    }

    /**
     * The anchor (0.5, 1) places the bottom centre of the icon on the position, so a pin's tip
     * marks the spot.
     */
    private fun createMarkerOptions(position: LatLng, iconResId: Int): MarkerOptions {
        return MarkerOptions().apply {
            position(position)
            icon(BitmapDescriptorFactory.fromResource(iconResId))
            anchor(.5f, 1f)
            draggable(true)
            flat(false)
        }
    }

    /**
     * Moves or animates to currentBounds with the shared padding; while the polylines are not yet
     * built, currentBounds is null and the call does nothing.
     */
    override fun center(mapController: MapController, animate: Boolean) {
        currentBounds?.also {
            if (animate) {
                mapController.animateCamera(it, mapPadding)
            } else {
                mapController.moveCamera(it, mapPadding)
            }
        }
    }

    /**
     * Returns from a single leg to the whole itinerary and gives the button back its bookmark
     * role; the !! relies on globalBounds having been computed.
     */
    private fun resetMapBounds() {
        Timber.d("resetMapBounds %s", globalBounds)

        switchToBookmarkFab()

        currentBounds = globalBounds
        mapController.animateCamera(currentBounds!!, mapPadding)
    }

    /**
     * The branch depends on the manager's contents, not on isBookmarked. Removing a bookmark
     * cancels the notification posted under the itinerary id (see onSnapshotReady) and deletes the
     * local copy, while adding one sends the reminder broadcast and opens the reminder dialog.
     */
    private fun toggleBookmark() {
        Timber.d("toggleBookmark")

        if (itineraryNotificationsManager.contains(itinerary.id)) {
            isBookmarked = false
            itineraryNotificationsManager.unregisterNotification(itinerary.id)

            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(itinerary.id)

            LocalItineraryManager.deleteItinerary(applicationContext, itinerary.id)
            FirebaseEvents.logItineraryBookmark(itinerary, false)
        } else {
            isBookmarked = true

            sendBroadcast(ItineraryReminderReceiver.create(applicationContext, itinerary))

            ItineraryReminderDialogFragment.create(itinerary)
                    .show(supportFragmentManager, "ItineraryReminderDialogFragment")

            FirebaseEvents.logItineraryBookmark(itinerary, true)
        }

        // In landscape the icon is refreshed through invalidateOptionsMenu instead.
        if (!isLandscape()) {
            floatingActionButton?.setImageResource(bookmarkIcon)
        }

        invalidateOptionsMenu()
    }

    /**
     * Filled tag when bookmarked, outline otherwise; shared by the portrait button and the
     * landscape menu item.
     */
    @get:DrawableRes
    internal val bookmarkIcon: Int
        get() = if (isBookmarked) R.drawable.ic_action_tag else R.drawable.ic_action_tag_outline

    /**
     * Always refreshes the flag, but changes the button image only in portrait bookmark mode, so
     * the zoom-in icon shown for a selected leg is not overwritten.
     */
    private fun invalidateFab() {
        isBookmarked = itineraryNotificationsManager.contains(itinerary.id)
        if (isFabModeBookmark && !isLandscape()) {
            floatingActionButton?.setImageResource(bookmarkIcon)
        }
    }

    /**
     * Returns false for markers the wrapper does not know, such as the end marker, leaving them to
     * the map's default handling. A first tap on a known marker selects it, and a tap once its leg
     * is detailed opens StationActivity for stops or EquipmentActivity for anything else.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val wrapper = mapWrapper ?: return false
        val legEquipment = wrapper.getItemByMarker(marker)?.run { this as LegEquipment } ?: return false

        Timber.d("onMarkerClick %s", legEquipment)

        if (wrapper.isDetailed(legEquipment.legId.toLong())) {
            val intent = when (legEquipment.type) {
                TYPE_STOP -> StationActivity.create(this, legEquipment)
                else -> EquipmentActivity.create(this, legEquipment)
            }
            startActivity(intent)
        } else {
            wrapper.select(legEquipment)
        }

        return true
    }

    /**
     * Tapping empty map clears any marker selection.
     */
    override fun onMapClick(latLng: LatLng) {
        mapWrapper?.unselect()
    }

    override fun onCameraMove() {
        updateMap()
    }

    /**
     * Acts only when the integer zoom changes, or when forced. E.g. at 12.8 the level is 12 and
     * only the endpoints show; moving to 13.2 gives 13 and swaps in every stop. When the mode
     * already matches the level, the wrapper's markers are just refreshed.
     */
    private fun updateMap(forceUpdate: Boolean = false) {
        val googleMap = mapController.googleMap!!
        val cameraPosition = googleMap.cameraPosition
        val wrapper = mapWrapper ?: return
        // Both lists are filled together in createLegs; if no transit or bike equipment was found
        // they stay empty and no markers are ever shown.
        if (mainLegEquipments.isEmpty() || legEquipments.isEmpty())
            return

        val zoom = cameraPosition.zoom.toInt()

        if (zoom != lastZoom || forceUpdate) {
            wrapper.setMapZoom(zoom.toFloat())

            // Keeps the mode check and the marker swap together as one step.
            synchronized(mapModeMainEquipment) {
                if (zoom >= 13) {
                    if (mapModeMainEquipment.get() || isFirstCameraMove || forceUpdate)
                        showIntermediateStops(wrapper)
                    else
                        wrapper.refreshMarkers()
                } else {
                    if (!mapModeMainEquipment.get() || isFirstCameraMove || forceUpdate)
                        hideIntermediateStops(wrapper)
                    else
                        wrapper.refreshMarkers()
                }
            }

            // Cleared only after a real update, so early calls that return above keep the
            // first-move override.
            lastZoom = zoom
            isFirstCameraMove = false
        }
    }

    /**
     * Swaps the full set for the two endpoints; because the endpoints are also in legEquipments,
     * they are removed and then added again.
     */
    private fun hideIntermediateStops(mapWrapper: LegMapWrapper) {
        Timber.v("hideIntermediateStops")
        mapWrapper.removeItems(legEquipments)
        mapWrapper.addItems(mainLegEquipments)
        mapModeMainEquipment.set(true)
    }

    private fun showIntermediateStops(mapWrapper: LegMapWrapper) {
        Timber.v("showIntermediateStops %d", legEquipments.size)
        mapWrapper.removeItems(mainLegEquipments)
        mapWrapper.addItems(legEquipments)
        mapModeMainEquipment.set(false)
    }

    /**
     * Clears both lists before the two builds; createLegs and createPolylines run independently
     * and either may finish first.
     */
    private fun showItinerary() {
        Timber.d("showItinerary")
        mainLegEquipments.clear()
        legEquipments.clear()
        createLegs(itinerary)
        createPolylines(itinerary)
    }

    /**
     * Polylines are built in the background. On success they are added, the extents accumulated
     * during decoding become globalBounds, and the camera jumps there without animation.
     */
    private fun createPolylines(itinerary: Itinerary) {
        Timber.d("createPolylines")

        execute(
                block = { itinerary.legs.flatMap { it.toPolylinesOptions() } },
                onSuccess = {
                    it.forEach { mapController.addPolyline(it) }

                    computeBounds()
                    currentBounds = globalBounds
                    center(animate = false)
                },
                onError = { Timber.e(it, "createPolylines") }
        )
    }

    /**
     * Gives zero or one polyline per leg, and widens the shared extents as a side effect. A leg
     * without geometry or points draws nothing and does not affect the bounds. Walking legs are
     * dotted, and the route colour falls back to grey.
     */
    private fun Itinerary.Leg.toPolylinesOptions(): List<PolylineOptions> {
        val polylinesOptions = mutableListOf<PolylineOptions>()
        legGeometry?.let {
            if (it.points.isNotEmpty()) {
                val positions = PolylineDecoder.decode(it.points)

                positions.computeBounds()
                polylinesOptions.add(
                        positions.toPolylineOptions(
                                width = resources.getDimension(R.dimen.map_polyline_width),
                                zIndex = 0f,
                                color = this.getRouteColor(Color.GRAY),
                                dotted = isWalkMode
                        )
                )
            }
        }
        return polylinesOptions
    }

    /**
     * Only BUS, TRAM and BICYCLE legs yield markers. The first and last items become the
     * zoomed-out set, so a single item is added to it twice.
     */
    private fun createLegs(itinerary: Itinerary) {
        Timber.d("createLegs")

        execute(
                block = {
                    itinerary.legs.filter {
                        it.mode == "BUS"
                                || it.mode == "TRAM"
                                || it.mode == "BICYCLE"
                    }.flatMap { it.toLegEquipments() }
                },
                onSuccess = { legEquipments ->
                    if (legEquipments.isNotEmpty()) {
                        mainLegEquipments.run {
                            legEquipments[0].let { add(it) }
                            legEquipments[legEquipments.size - 1].let { add(it) }
                        }
                    }
                    this.legEquipments.addAll(legEquipments)
                    updateMap(true)
                },
                onError = { Timber.e(it, "createLegs") }
        )
    }

    /**
     * Builds the leg's places in order: from, intermediate stops, to. A place counts as
     * intermediate unless it is first or last. E.g. from, two stops and to gives four places, with
     * indices 1 and 2 intermediate. Places without matching equipment are skipped but still occupy
     * their index, and matched equipment takes the place's own coordinates.
     */
    private fun Itinerary.Leg.toLegEquipments(): List<LegEquipment> {
        val legColor = this.getRouteColor(Color.GRAY)
        val legEquipments = mutableListOf<LegEquipment>()

        val places = mutableListOf<Place>().apply {
            this@toLegEquipments.from?.also { add(it) }
            this@toLegEquipments.intermediateStops?.also { addAll(it) }
            this@toLegEquipments.to?.also { add(it) }
        }

        for (i in places.indices) {
            val place = places[i]
            val equipment = place.toEquipment()
            if (equipment != null) {
                equipment.latitude = place.lat
                equipment.longitude = place.lon
                val isIntermediateStop = i > 0 && i < places.size - 1
                val legEquip = LegEquipment(legCountId++, legColor, isIntermediateStop, equipment)
                legEquipments.add(legEquip)
            }
        }

        return legEquipments
    }

    /**
     * Transit places are looked up by the trimmed stop code, and bike-share places by bikeShareId
     * as TYPE_BIKE. Any other vertex type yields no marker.
     */
    private fun Itinerary.Place.toEquipment(): Equipment? {
        return when (vertexType) {
            Itinerary.Place.VertexType.TRANSIT -> extractLocalStopCode(stopCode)?.let {
                equipmentsDatabaseGateway.getEquipmentByStopCode(it)
            }
            Itinerary.Place.VertexType.BIKESHARE -> equipmentsDatabaseGateway.getEquipment(bikeShareId, TYPE_BIKE)
            else -> null
        }
    }

    /**
     * Keeps the text after the last colon, e.g. "1:1234" becomes "1234". With no colon,
     * lastIndexOf returns -1, so the whole string is kept; null stays null.
     */
    private fun extractLocalStopCode(otpStopCode: String?): String? {
        return otpStopCode?.substring(otpStopCode.lastIndexOf(":") + 1)
    }


    /**
     * Widens the four extents with each point; the values are stored back as Float.
     */
    private fun List<LatLng>.computeBounds() {
        forEach {
            minLatitude = minLatitude.toDouble().coerceAtMost(it.latitude).toFloat()
            maxLatitude = maxLatitude.toDouble().coerceAtLeast(it.latitude).toFloat()
            minLongitude = minLongitude.toDouble().coerceAtMost(it.longitude).toFloat()
            maxLongitude = maxLongitude.toDouble().coerceAtLeast(it.longitude).toFloat()
        }
    }

    /**
     * Combines the accumulated extremes into southwest and northeast corners.
     */
    private fun computeBounds() {
        val northeast = LatLng(maxLatitude.toDouble(), maxLongitude.toDouble())
        val southwest = LatLng(minLatitude.toDouble(), minLongitude.toDouble())

        globalBounds = LatLngBounds(southwest, northeast)
        Timber.v("computeBounds %s", globalBounds)
    }

    /**
     * Round caps on both ends, with a dot-and-20px-gap pattern when dotted; points are added in
     * decoded order.
     */
    private fun List<LatLng>.toPolylineOptions(width: Float, zIndex: Float, color: Int, dotted: Boolean): PolylineOptions {
        return PolylineOptions().apply {
            endCap(RoundCap())
            startCap(RoundCap())
            width(width)
            color(color)
            zIndex(zIndex)

            if (dotted) {
                pattern(listOf(Dot(), Gap(20f)))
            }

            for (point in this@toPolylineOptions) {
                add(point)
            }
        }
    }

    /**
     * Posts under the itinerary id, the same id toggleBookmark cancels and the delete intent
     * carries; a null bitmap just means no big-picture style.
     */
    override fun onSnapshotReady(bitmap: Bitmap?) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = createNotification(bitmap)
        manager.notify(itinerary.id, notification)
    }

    /**
     * The content intent reuses this activity's own intent, so tapping reopens the same itinerary.
     * Both pending intents use the itinerary id as request code.
     */
    private fun createNotification(bitmap: Bitmap?): Notification {
        val pIntent = PendingIntentCompat.getActivity(this, itinerary.id, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val pIntentDelete = PendingIntentCompat.getBroadcast(this, itinerary.id, NotificationDeleteReceiver.create(this, 0, itinerary.id), 0)
        val destination = itinerary.destination

        val formattedStartTime: String
        val formattedEndTime: String

        // Today's trips show times only. Otherwise the start shows date and time, and the end adds
        // the date only when it falls on a different day; e.g. tomorrow 08:10 to 09:05 shows the
        // date only on the start.
        if (DateUtils.isToday(itinerary.startTime)) {
            formattedStartTime = DateUtils.formatDateTime(applicationContext, itinerary.startTime, DateUtils.FORMAT_SHOW_TIME)
            formattedEndTime = DateUtils.formatDateTime(applicationContext, itinerary.endTime, DateUtils.FORMAT_SHOW_TIME)
        } else {
            formattedStartTime = DateUtils.formatDateTime(applicationContext, itinerary.startTime, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)
            formattedEndTime = if (CalendarUtils.isSameDay(itinerary.startTime, itinerary.endTime)) {
                DateUtils.formatDateTime(applicationContext, itinerary.endTime, DateUtils.FORMAT_SHOW_TIME)
            } else DateUtils.formatDateTime(applicationContext, itinerary.endTime, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE)
        }
        val schedule = FormatUtils.formatWithArrow(formattedStartTime, formattedEndTime)

        // Null when there is no bitmap, which leaves the builder's default style.
        val notificationStyle = bitmap?.let { bm ->
            NotificationCompat.BigPictureStyle()
                    .setSummaryText(schedule)
                    .bigPicture(bm)
        }

        return NotificationCompat.Builder(this, "5_background")
                .setColor(ContextCompat.getColor(this, R.color.acapulco_500))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(R.drawable.ic_stat_navigation)
                .setDeleteIntent(pIntentDelete)
                .setContentIntent(pIntent)
                .setContentText(schedule)
                .setContentTitle(destination)
                .setTicker(destination)
                .setStyle(notificationStyle)
                .build()
    }

    /**
     * Zooms to the tapped leg's decoded path and turns the button into a reset control; the leg
     * must have geometry.
     */
    override fun onLegClick(leg: Leg) {
        Timber.d("onLegClick")
        val points = PolylineDecoder.decode(leg.legGeometry!!.points)

        currentBounds = PolylineDecoder.computeBounds(points)
        mapController.animateCamera(currentBounds!!, mapPadding)

        switchToResetBoundsFab()
    }

    /**
     * Does nothing if already in bookmark mode. In landscape the button is simply hidden; in
     * portrait the icon changes in onHidden, so it is swapped only while the button is invisible
     * and then shown again.
     */
    private fun switchToBookmarkFab() {
        Timber.d("switchToBookmarkFab")

        if (isFabModeBookmark)
            return

        isFabModeBookmark = true
        if (isLandscape()) {
            floatingActionButton?.hide()
        } else {
            floatingActionButton?.also {
                val params = it.layoutParams as CoordinatorLayout.LayoutParams
                // The layout behaviour is cleared before the hide-and-show sequence.
                params.behavior = null
                it.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                    override fun onHidden(fab: FloatingActionButton) {
                        super.onHidden(fab)
                        it.setImageResource(bookmarkIcon)
                        it.show()
                    }
                })
            }
        }
    }

    /**
     * Mirror of switchToBookmarkFab: landscape shows the zoom control, and portrait swaps in the
     * zoom-in icon while the button is hidden.
     */
    private fun switchToResetBoundsFab() {
        Timber.d("switchToResetBoundsFab")

        if (!isFabModeBookmark)
            return

        isFabModeBookmark = false
        if (isLandscape()) {
            floatingActionButton?.show()
        } else {
            floatingActionButton?.also {
                val params = it.layoutParams as CoordinatorLayout.LayoutParams
                params.behavior = null
                it.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                    override fun onHidden(fab: FloatingActionButton) {
                        super.onHidden(fab)
                        it.setImageResource(R.drawable.ic_map_zoom_in)
                        it.show()
                    }
                })
            }
        }
    }

    companion object {

        private const val EXTRA_ITINERARY = "ItineraryDetailsActivity.ITINERARY"

        /**
         * Puts the itinerary under the same key onCreate reads, so intents built here pass the
         * finish check.
         */
        fun createIntent(context: Context, itinerary: Itinerary): Intent {
            return Intent(context, ItineraryDetailsActivity::class.java).apply {
                putExtra(EXTRA_ITINERARY, itinerary)
            }
        }
    }
}
