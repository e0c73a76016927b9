/*
 * Shows equipment on the shared Google map owned by the host activity's MapController, with one
 * layer per filter chip, and lists the equipment in the visible area. onViewCreated waits for the
 * map, builds the three layers in onMapReady, and wires the chip group so that toggling a chip
 * enables or disables its layer and reloads the region. While the fragment is visible, it installs
 * its own click, marker, camera and info-window listeners on the map. When hidden, it removes its
 * markers, saves the camera and clears the map. Bike and park layers fetch data when enabled and
 * drive a shared loading indicator through a bit mask.
 */
package net.garvotia.home.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.SparseArray
import android.view.View

import androidx.core.util.forEach
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.garvotia.R
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.AccountSearchBarView
import net.garvotia.core.ui.BaseFragment
import net.garvotia.core.ui.DividerItemDecoration
import net.garvotia.core.ui.FloatingActionButtonFragment
import net.garvotia.core.ui.Locationable
import net.garvotia.core.ui.MapActivity
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.equipments.data.database.EquipmentsAreaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.domain.EquipmentLatLngComparator
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.equipments.ui.EquipmentsAdapter
import net.garvotia.home.ui.map.wrapper.BikeMapWrapper
import net.garvotia.home.ui.map.wrapper.MapWrapper
import net.garvotia.home.ui.map.wrapper.ParkMapWrapper
import net.garvotia.home.ui.map.wrapper.StationMapWrapper
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.parks.data.ParksRepository
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.search.data.model.Place
import net.garvotia.stations.ui.StationActivity

import timber.log.Timber

class MapHomeFragment : BaseFragment(R.layout.fragment_map),
    FloatingActionButtonFragment,
    Locationable,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnPoiClickListener {

    /**
     * Maps each filter chip id to the equipment type it shows. loadRegionItems and the chip
     * listener iterate it, and its keys also look up entries in mapLayerMap.
     */
    private val equipmentTypeFilterMap: SparseArray<Equipment.Type> = SparseArray<Equipment.Type>()
    /**
     * Layers keyed by the same chip ids. It stays empty until onMapReady fills it, so loops over
     * it before the map is ready do nothing.
     */
    private val mapLayerMap = SparseArray<MapLayer>()

    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: EquipmentsAdapter

    private lateinit var filtersChipGroup: ChipGroup

    private lateinit var mapController: MapController
    private lateinit var accountSearchBarView: AccountSearchBarView

    /**
     * Marker for the last place search result. It is removed on a map click, on opening an
     * equipment from a marker, and when the fragment is hidden.
     */
    private var placeMarker: Marker? = null
    /**
     * Kept so the indefinite zoom hint is shown at most once and can be dismissed when the user
     * zooms in or the fragment is hidden.
     */
    private var zoomSnackbar: Snackbar? = null

    private val equipmentsAreaDatabaseGateway = EquipmentsAreaDatabaseGateway()

    /**
     * Bit set of the layers that are currently loading: 2 for bikes and 4 for parks, as assigned
     * in onMapReady.
     */
    private var loaderMask: Int = 0

    private val equipmentLatLngComparator = EquipmentLatLngComparator()

    /**
     * Registers the three chip-to-type pairs at construction, before any view exists.
     */
    init {
        equipmentTypeFilterMap.put(R.id.mapFiltersStations, Equipment.Type.TYPE_STOP)
        equipmentTypeFilterMap.put(R.id.mapFiltersBikes, Equipment.Type.TYPE_BIKE)
        equipmentTypeFilterMap.put(R.id.mapFiltersParks, Equipment.Type.TYPE_PARK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("onCreate")
        super.onCreate(savedInstanceState)

        // Tapping a list row opens the equipment screen and logs the same event as opening a
        // detailed marker.
        adapter = EquipmentsAdapter(requireContext()) {
            onEquipmentClick(it)
            FirebaseEvents.logMapEquipmentOpen(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.i("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        accountSearchBarView = view.findViewById(R.id.toolbar)

        filtersChipGroup = view.findViewById(R.id.mapFilters)

        // The host must be a MapActivity whose controller already exists, because this fragment
        // has no map of its own.
        mapController = (activity as MapActivity).mapController!!

        // Layers are built before doHiddenChanged, so its loops and loadRegionItems can find them.
        // doHiddenChanged runs here with the current hidden state because onHiddenChanged fires
        // only on a later change.
        mapController.getMapAsync {
            onMapReady(it)
            doHiddenChanged(isHidden)
        }

        filtersChipGroup.setOnCheckedStateChangeListener { _, _ ->
            Timber.v("onFilterCheckedChanged")

            // Every layer is re-evaluated against the full checked set on each change, not just
            // the chip that toggled. Enabling the bike or park layer starts a fetch.
            val checkedChipIds = filtersChipGroup.checkedChipIds
            for (i in 0 until equipmentTypeFilterMap.size()) {
                val chipId = equipmentTypeFilterMap.keyAt(i)
                val type = equipmentTypeFilterMap.valueAt(i)
                val mapLayer: MapLayer? = mapLayerMap[chipId]

                if (mapLayer != null) {
                    if (checkedChipIds.contains(chipId)) {
                        mapLayer.onEnable()
                    } else {
                        mapLayer.onDisable()
                    }
                }
            }

            // Chip changes can arrive before the map is ready, when getVisibleRegion would have no
            // map to read.
            if (mapController.isMapReady()) {
                loadRegionItems()
            }
        }

        // The list view is optional in the layout. Without it, the adapter still receives items,
        // but nothing displays them.
        recyclerView = view.findViewById<RecyclerView>(android.R.id.list)?.also {
            it.addItemDecoration(DividerItemDecoration(requireContext()))
            it.adapter = adapter
        }

        // Only a visible fragment asks the main activity to recenter the map.
        if (!isHidden) {
            (requireActivity() as MainActivity).loadMapCenter()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Timber.i("onHiddenChanged hidden=$hidden")
        super.onHiddenChanged(hidden)
        doHiddenChanged(hidden)
    }

    /**
     * Hands the shared map over between screens. Showing installs this fragment's listeners,
     * restores the saved camera, pushes zoom and bounds into each layer, draws route polylines and
     * loads equipment. Hiding removes the markers, saves the camera and clears the map.
     */
    private fun doHiddenChanged(hidden: Boolean) {
        Timber.v("doHiddenChanged hidden=$hidden")

        if (!hidden) {
            mapController.getMapAsync {
                it.setOnMapClickListener(this)
                it.setOnPoiClickListener(this)
                it.setOnMarkerClickListener(this)
                it.setOnCameraChangeListener(this)
                it.setInfoWindowAdapter(PlaceInfoWindowAdapter(requireContext()))
                // Tapping a place marker's info window opens directions to that point and then
                // removes the marker.
                it.setOnInfoWindowClickListener { marker ->
                    val latLng = marker.position
                    val intent = GoToActivity.create(requireContext(), marker.title, latLng.latitude, latLng.longitude)
                    requireContext().startActivity(intent)
                    marker.remove()
                    FirebaseEvents.logContentView("InfoWindowClick")
                }
                // The saved camera is restored first. The layers then read zoom from
                // cameraPosition and bounds from the projection.
                mapController.restoreMapPosition()

                mapLayerMap.forEach { _, layer ->
                    layer.mapWrapper.apply {
                        setMapZoom(it.cameraPosition.zoom)
                        setVisibleRegion(getVisibleRegion())
                    }
                }

                // Polylines are redrawn on every show because hiding clears the map.
                loadRoutes(it)
                loadRegionItems()
            }
        } else {
            dismissZoomSnackbar()
            mapLayerMap.forEach { _, layer ->
                layer.mapWrapper.removeMarkers()
            }
            placeMarker?.remove()
            // The camera is saved before clear so the next show can restore it.
            mapController.saveMapPosition()
            mapController.clear()
        }
    }

    /**
     * Fills each checked layer and the list with equipment inside the visible bounds. Above
     * MAP_MIN_ZOOM_CLOSE (13), the background action queries the area database for each checked
     * type and adds markers on the main thread. It then gives the adapter all results, sorted by
     * the position comparator, and unchecked layers lose their markers. At zoom 13 or below, for
     * example 12.5, nothing is queried: every layer is emptied, the list is cleared and the zoom
     * hint is shown.
     */
    private fun loadRegionItems() {
        Timber.d("loadRegionItems")

        // The bounds are read before the background action starts, because the map projection has
        // to be read on the main thread.
        val visibleRegion = getVisibleRegion()

        // The comparison is strictly greater, so at exactly 13 the markers stay hidden.
        if (mapController.getZoom() > MAP_MIN_ZOOM_CLOSE) {
            dismissZoomSnackbar()
            execute(
                owner = this,
                action = {
                    val checkedChipIds = filtersChipGroup.checkedChipIds
                    val allEquipments = mutableListOf<Equipment>()
                    for (i in 0 until equipmentTypeFilterMap.size()) {
                        val chipId = equipmentTypeFilterMap.keyAt(i)
                        val type = equipmentTypeFilterMap.valueAt(i)
                        val mapWrapper = mapLayerMap[chipId].mapWrapper

                        if (checkedChipIds.contains(chipId)) {
                            val equipments = equipmentsAreaDatabaseGateway.getEquipments(type, visibleRegion)
                            allEquipments.addAll(equipments)
                            // Marker changes switch back to the main thread, because Google Map
                            // objects must be touched there.
                            withContext(Dispatchers.Main) {
                                mapWrapper.addItems(equipments)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                mapWrapper.removeMarkers()
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // One combined list covering all checked types, replaced on every load.
                        adapter.setItems(allEquipments.sortedWith(equipmentLatLngComparator))
                    }
                },
                onSuccess = { _ ->

                },
                onError = { e ->
                    Timber.w("loadRegionItems $e")
                }
            )
        } else {
            mapLayerMap.forEach { _, layer ->
                layer.mapWrapper.removeMarkers()
            }
            adapter.clear()
            showZoomSnackbar()
        }
    }

    /**
     * Runs on every camera change, which can happen often while the user pans. Each call refreshes
     * every layer's zoom and bounds and, if the fragment is visible, starts a new region load.
     */
    override fun onCameraChange(position: CameraPosition) {
        Timber.d("onCameraChange $position")

        mapLayerMap.forEach { _, layer ->
            layer.mapWrapper.apply {
                setMapZoom(position.zoom)
                setVisibleRegion(getVisibleRegion())
            }
        }

        if (!isHidden) {
            loadRegionItems()
        }
    }

    override fun onMapClick(position: LatLng) {
        Timber.d("onMapClick $position")

        // A tap on empty map collapses any selected marker in every layer and removes the search
        // marker.
        mapLayerMap.forEach { _, layer ->
            layer.mapWrapper.unselect()
        }
        placeMarker?.remove()
    }

    /**
     * Marker taps work in two steps. The first tap on an equipment marker selects it, and a tap on
     * a marker its wrapper reports as detailed opens the equipment screen. Returning true consumes
     * the event, while false leaves markers that no layer owns, such as the place marker, to the
     * map's default handling.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        Timber.d("onMarkerClick $marker")

        mapLayerMap.forEach { _, layer ->
            layer.mapWrapper.getItemByMarker(marker)?.let { item ->
                if (layer.mapWrapper.isDetailed(item.id)) {
                    onEquipmentClick(item)
                    placeMarker?.remove()
                    FirebaseEvents.logMapEquipmentOpen(item)
                } else {
                    layer.mapWrapper.select(item)
                    FirebaseEvents.logMapEquipmentExpand(item)
                }

                // This is a non-local return from onMarkerClick through the inline forEach, so the
                // search stops at the first layer that owns the marker.
                return true
            }
        }
        return false
    }

    /**
     * Drops a marker with the place's name and address at the result, then animates the camera to
     * it.
     */
    override fun onPlaceSearchResult(place: Place) {
        Timber.v("onPlaceSearchResult $place")
        val googlePlace = LatLng(place.latitude, place.longitude)

        placeMarker = mapController.addMarker(MarkerOptions().position(googlePlace).title(place.name).snippet(place.address))!!

        // Posting defers showInfoWindow until the current work on the main thread has finished.
        view?.post {
            placeMarker?.showInfoWindow()
        }

        mapController.animateCamera(googlePlace)
    }

    /**
     * Centers the camera on the equipment, makes sure the chip for its type is checked, then
     * selects it in that layer. For a type without a chip, the lambda ends after the camera move.
     */
    override fun onEquipmentSearchResult(equipment: Equipment) {
        mapController.getMapAsync {
            mapController.animateCamera(equipment.position)

            val chipId = when (equipment.type) {
                Equipment.Type.TYPE_STOP -> R.id.mapFiltersStations
                Equipment.Type.TYPE_PARK -> R.id.mapFiltersParks
                Equipment.Type.TYPE_BIKE -> R.id.mapFiltersBikes
                else -> return@getMapAsync
            }

            if (!filtersChipGroup.checkedChipIds.contains(chipId)) {
                // Checking the chip fires the chip listener, which enables the layer and reloads
                // the region.
                filtersChipGroup.check(chipId)
            }

            mapLayerMap[chipId].mapWrapper.select(equipment)
        }
    }

    override fun setFab(fab: FloatingActionButton) {
        fab.setImageResource(R.drawable.ic_action_locate_dark)
        // Without location permission, the tap only requests it. With permission, the last known
        // location, if there is one, recenters the map.
        fab.setOnClickListener {
            if (!PermissionUtils.checkLocationPermission(activity)) {
                PermissionUtils.requestNeededPermissions(activity)
            } else {
                (requireActivity() as? MainActivity)?.let { activity ->
                    activity.getLastKnownLocation()?.let { location ->
                        activity.mapController.animateCamera(location)
                    }
                }
            }
        }
    }

    private fun onEquipmentClick(item: Equipment) {
        Timber.d("onEquipmentClick $item")
        // Stops open the station screen, and every other type opens the generic equipment screen.
        val intent: Intent = when (item.type) {
            Equipment.Type.TYPE_STOP -> StationActivity.create(requireContext(), item)
            else -> EquipmentActivity.create(requireContext(), item)
        }

        requireContext().startActivity(intent)
    }

    override fun onPoiClick(poi: PointOfInterest) {
        Timber.v("onPoiClick $poi")
        FirebaseEvents.logContentView("PoiClick")
    }

    /**
     * Creates one layer per chip, keyed by the same ids as equipmentTypeFilterMap. Bikes use
     * loading bit 2 and parks use bit 4, so both can load at once and each clears only its own
     * bit. A true result from either triggers a region reload, and the stops layer has no load
     * callbacks.
     */
    private fun onMapReady(googleMap: GoogleMap) {

        Timber.d("onMapReady isHidden=$isHidden")
        mapLayerMap.put(R.id.mapFiltersStations, StopsMapLayer(requireContext(), googleMap, this))
        mapLayerMap.put(R.id.mapFiltersBikes, BikesMapLayer(
            requireContext(),
            googleMap,
            this,
            {
                setLoading(2, true)
            },
            { success ->
                setLoading(2, false)
                if (success) {
                    loadRegionItems()
                }
            }
        ))
        mapLayerMap.put(R.id.mapFiltersParks, ParksMapLayer(
            requireContext(),
            googleMap,
            this,
            {
                setLoading(4, true)
            },
            { success ->
                setLoading(4, false)
                if (success) {
                    loadRegionItems()
                }
            }
        ))

    }

    /**
     * Builds route lines in the background. It keeps routes whose type is 0, 1 or 2, expands each
     * to its directions for the current Date, then each direction to its stored polylines. Each
     * polyline becomes rounded-cap options in the route's background colour. Only onSuccess adds
     * them to the map.
     */
    private fun loadRoutes(googleMap: GoogleMap) {
        Timber.d("loadRoutes")
        execute(
            owner = this@MapHomeFragment,
            action = {
                val routesDatabaseGateway = RoutesDatabaseGateway()
                val directionsDatabaseGateway = DirectionsDatabaseGateway()
                val polylinesDatabaseGateway = PolylinesDatabaseGateway()

                routesDatabaseGateway.getRoutes()
                    .filter { it.type == 0 || it.type == 1 || it.type == 2 }
                    .flatMap { route ->
                        directionsDatabaseGateway.getDirections(Date(), route.id).map {
                            route to it
                        }
                    }
                    .flatMap { (route, direction) ->
                        polylinesDatabaseGateway.getPolylines(direction!!.id).map {
                            route to it
                        }
                    }.map { (route, rawPolyline) ->
                        val coordinates = rawPolyline.points
                        val color = route.backColor
                        // The width is read from a dimension resource once for each polyline.
                        val width = requireContext().resources.getDimension(R.dimen.map_polyline_width_small)
                        PolylineOptions().width(width).color(color).endCap(RoundCap()).startCap(RoundCap()).also {
                            coordinates.forEach { point ->
                                it.add(point)
                            }
                        }
                    }
            },
            onSuccess = { routes ->
                routes.forEach {
                    googleMap.addPolyline(it)
                }
            },
            onError = { e ->
                Timber.e(e)
            })
    }

    /**
     * Shows at most one snackbar at a time, never while the fragment is hidden, and only once the
     * map view exists. It is indefinite, so it stays until dismissZoomSnackbar runs.
     */
    private fun showZoomSnackbar() {
        if (zoomSnackbar != null || isHidden) {
            return
        }

        val mapView = mapController.mapView
        if (mapView != null) {
            val snackbar = Snackbar
                .make(mapView, R.string.ui_map_zoom_to_see_markers, Snackbar.LENGTH_INDEFINITE)
            snackbar.show()
            zoomSnackbar = snackbar
        }
    }

    private fun dismissZoomSnackbar() {
        zoomSnackbar?.dismiss()
        zoomSnackbar = null
    }

    /**
     * The search bar is told only when the mask moves between zero and non-zero. For example,
     * bikes start (0 becomes 2, spinner on), then parks start (2 becomes 6, no call). Bikes finish
     * (6 becomes 4, no call), then parks finish (4 becomes 0, spinner off).
     */
    private fun setLoading(mask: Int, isLoading: Boolean) {
        Timber.v("setLoading mask=$mask loading=$isLoading")

        val changed = if (isLoading) {
            val wasZero = loaderMask == 0
            loaderMask = loaderMask or mask
            wasZero
        } else {
            loaderMask = loaderMask and (mask.inv())
            loaderMask == 0
        }

        if (changed) {
            val loading = loaderMask > 0
            accountSearchBarView.setLoading(loading)
        }
    }

    /**
     * Requires a ready map. Callers run either inside map callbacks or after an isMapReady check.
     */
    private fun getVisibleRegion(): LatLngBounds {
        return mapController.googleMap!!.projection.visibleRegion.latLngBounds
    }

    override fun onLocationChanged(location: Location) {
    }

    /**
     * Stations need no fetch step, so this layer supplies only its wrapper and keeps the empty
     * enable and disable hooks.
     */
    private class StopsMapLayer(
        context: Context,
        googleMap: GoogleMap,
        lifecycleOwner: LifecycleOwner,
    ) : MapLayer(context, googleMap, lifecycleOwner) {

        override val mapWrapper: StationMapWrapper = StationMapWrapper(context, googleMap)

    }

    /**
     * Fetches all bikes from the repository each time the layer is enabled. It raises the bike
     * loading bit through onLoad first and reports through onLoaded on both success and error.
     */
    private class BikesMapLayer(
        context: Context,
        googleMap: GoogleMap,
        lifecycleOwner: LifecycleOwner,
        private val onLoad: () -> Unit,
        val onLoaded: (success: Boolean) -> Unit,
    ) : MapLayer(context, googleMap, lifecycleOwner) {

        override val mapWrapper: BikeMapWrapper = BikeMapWrapper(context, googleMap)
        private val bikesRepository = BikesRepository()

        override fun onEnable() {
            Timber.d("onEnabled")
            onLoad.invoke()
            execute(
                owner = lifecycleOwner,
                action = {
                    bikesRepository.getAll(context)
                },
                onSuccess = { bikes ->
                    Timber.v("onSuccess")
                    mapWrapper.setEquipments(bikes)

                    if (mapWrapper.items.isEmpty()) {
                        onLoaded.invoke(true)
                    } else {
                        onLoaded.invoke(false)
                        mapWrapper.refreshMarkers(true)
                    }
                },
                onError = { e ->
                    Timber.e("onError ${e.message}")
                    onLoaded.invoke(false)
                }
            )
        }

    }

    /**
     * Follows the same flow as the bike layer, using the park repository and the park loading bit.
     */
    private class ParksMapLayer(
        context: Context,
        googleMap: GoogleMap,
        lifecycleOwner: LifecycleOwner,
        private val onLoad: () -> Unit,
        val onLoaded: (success: Boolean) -> Unit,
    ) : MapLayer(context, googleMap, lifecycleOwner) {

        override val mapWrapper: ParkMapWrapper = ParkMapWrapper(context, googleMap)
        private val parksRepository = ParksRepository()

        override fun onEnable() {
            Timber.d("onEnabled")
            onLoad.invoke()

            execute(
                owner = lifecycleOwner,
                action = {
                    parksRepository.getAll(context)
                },
                onSuccess = { parks ->
                    Timber.v("onSuccess")
                    mapWrapper.setEquipments(parks)
                    if (mapWrapper.items.isEmpty()) {
                        onLoaded.invoke(true)
                    } else {
                        onLoaded.invoke(false)
                        mapWrapper.refreshMarkers(true)
                    }
                },
                onError = { e ->
                    Timber.e("onError ${e.message}")
                    onLoaded.invoke(false)
                }
            )
        }

    }

    /**
     * Pairs a map wrapper with the enable and disable hooks that the chip listener calls. Both
     * hooks do nothing by default.
     */
    abstract class MapLayer(
        protected val context: Context,
        private val googleMap: GoogleMap,
        protected val lifecycleOwner: LifecycleOwner,
    ) {

        open fun onEnable() {}
        open fun onDisable() {}

        abstract val mapWrapper: MapWrapper<Equipment>

    }

    companion object {
        /**
         * Zoom level the camera must exceed before equipment is queried and drawn.
         */
        const val MAP_MIN_ZOOM_CLOSE = 13f
    }

}
