/*
 * Displays the user's bookmarked stops and equipment as a sortable, groupable list and mirrors the
 * same items as markers on a map owned by the hosting MapActivity. Each load fetches bookmarks
 * from BookmarksRepository already sorted by the chosen comparator and copies them into the list
 * that backs the adapter. It then fans out to schedules, realtime schedules, traffic alerts, bikes
 * and parks, each of which updates the adapter and the matching map wrapper. A bit mask of running
 * loaders drives a progress item in the options menu, and broadcasts for time ticks, account
 * changes and schedule service progress trigger reloads or per-stop status changes. Sorting by
 * distance needs location permission and enabled location settings, obtained through permission
 * and settings callbacks that end by calling menuSort again.
 */
package net.garvotia.bookmarks.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView.MultiChoiceModeListener
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.Bookmarks
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.bookmarks.domain.BookmarkableDistanceComparator
import net.garvotia.bookmarks.domain.BookmarkableNameComparator
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.LocationUtils
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.replaceAll
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.Locationable
import net.garvotia.core.ui.MapActivity
import net.garvotia.core.ui.StickyListFragment
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_BIKE
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_PARK
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_PLACE
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.home.ui.MainActivity
import net.garvotia.home.ui.map.wrapper.BikeMapWrapper
import net.garvotia.home.ui.map.wrapper.BookmarkStopMapWrapper
import net.garvotia.home.ui.map.wrapper.ParkMapWrapper
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.parks.data.ParksRepository
import net.garvotia.schedules.data.SchedulesRepository
import net.garvotia.schedules.system.SchedulesService
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.ui.GroupDialogFragment
import net.garvotia.settings.ui.GroupsActivity
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity
import timber.log.Timber

/**
 * Serves as the group dialog's callback target through assignWithGroups, receives location updates
 * used for distance sorting, and handles clicks on the shared map while the fragment is visible.
 */
class BookmarksFragment : StickyListFragment(), GroupDialogFragment.Callback<Bookmarkable>, Locationable,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    /** Bookmarks */
    val bookmarksRepository = BookmarksRepository()
    /**
     * Built in onCreate on the bookmarks list below, so replacing that list's contents and then
     * notifying the adapter is how new data reaches the screen.
     */
    private lateinit var bookmarksAdapter: BookmarksArrayAdapter<Bookmarkable>
    /**
     * Owned by this fragment and shared with the adapter; bindBookmarks replaces its contents in
     * place rather than assigning a new list, and bindMapItems reads it to feed the map wrappers.
     */
    private val bookmarks = ArrayList<Bookmarkable>()
    /**
     * Box around every bookmark, used to center the map camera; null when there are no bookmarks,
     * in which case the activity supplies the map center.
     */
    private var bookmarksBounds: LatLngBounds? = null

    /* Repositories */
    private val schedulesRepository = SchedulesRepository()
    private val bikesRepository = BikesRepository()
    private val parksRepository = ParksRepository()

    /* Sort Order */
    private lateinit var stateHelper: StateHelper
    /**
     * Either SORT_NAME or SORT_DISTANCE, used as the key into COMPARATORS and MENU_MAPPING; read
     * back from StateHelper in onCreate and written in onStop.
     */
    private var currentSort: Int = 0
    private var lastUserLocation: Location? = null

    /* Data mode */
    private var useRealtimeSchedules = false
    /**
     * Minute-truncated time in milliseconds of the last successful realtime load; realtime rows
     * older than the current minute are cleared before a new load.
     */
    private var lastRealtimeLoading = 0L

    /* Map */
    private var mapController: MapController? = null
    /**
     * Created in onMapReady once the map is available, so every use goes through a null check
     * until then.
     */
    private var stopMapWrapper: BookmarkStopMapWrapper? = null
    private var bikeMapWrapper: BikeMapWrapper? = null
    private var parkMapWrapper: ParkMapWrapper? = null

    /* Receivers */
    private var intentFilterActions: IntentFilter? = null
    /**
     * Time broadcasts are registered against the activity only between onResume and onPause, while
     * the action filter above is used with the local broadcast manager for the view's lifetime.
     */
    private var intentFilterTime: IntentFilter? = null

    /* Loaders */
    private var loaderMask = 0
    /**
     * Read in bindBookmarks, where a true value lets an empty result still reveal the list and its
     * empty text.
     */
    private var syncEnded = true

    /*
     * Multi selection
     */
    private val checkedItemsGroups: List<Long>
        get() {
            // Collects one group id per checked row, in checked-position order; duplicates are
            // kept, so three checked bookmarks in the same group yield that id three times.
            val groups: MutableList<Long> = ArrayList()
            // The sparse array holds keys for rows that were touched, and a key can map to false
            // after unchecking, hence the valueAt test below.
            val checkedItems = listView.checkedItemPositions
            val checkedItemsCount = checkedItems.size()

            for (i in 0 until checkedItemsCount) {
                if (checkedItems.valueAt(i)) {
                    // keyAt gives the list position, which is resolved to the adapter item; a null
                    // item is skipped.
                    val bookmarkable = bookmarksAdapter.getItem(checkedItems.keyAt(i)) as Bookmarkable?
                    if (bookmarkable != null) {
                        groups.add(bookmarkable.bookmarkableGroupId)
                    }
                }
            }

            return groups
        }

    /**
     * Same walk as checkedItemsGroups but returns the checked bookmarkables themselves; both
     * getters read the list view directly.
     */
    private val checkedItems: List<Bookmarkable>
        get() {
            val items: MutableList<Bookmarkable> = ArrayList()
            val checkedItems = listView.checkedItemPositions
            val checkedItemsCount = checkedItems.size()

            for (i in 0 until checkedItemsCount) {
                if (checkedItems.valueAt(i)) {
                    val bookmarkable = bookmarksAdapter.getItem(checkedItems.keyAt(i)) as Bookmarkable?
                    if (bookmarkable != null) {
                        items.add(bookmarkable)
                    }
                }
            }

            return items
        }

    /*
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.i("onCreate")
        super.onCreate(savedInstanceState)

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu run for the sort and progress
        // items.
        setHasOptionsMenu(true)

        bookmarksAdapter = BookmarksArrayAdapter(requireContext(), bookmarks)
        stateHelper = StateHelper(requireContext())
        // Restores the last sort order stored for this fragment, falling back to name order when
        // none was stored.
        currentSort = stateHelper.getSortType(this, SORT_DEFAULT)
        // Read once here; a change to the realtime preference applies only when the fragment is
        // created again.
        useRealtimeSchedules = PrefUtils.isRealtimeScheduleEnabled(requireContext())

        // Actions from the account manager, the schedules service and the bookmarks repository,
        // all handled by intentReceiverActions.
        intentFilterActions = IntentFilter().apply {
            addAction(ACTION_USER_CHANGE_START)
            addAction(ACTION_USER_CHANGE_SUCCESS)
            addAction(ACTION_USER_CHANGE_FAILURE)
            addAction(ACTION_SCHEDULES_FETCH)
            addAction(ACTION_SCHEDULES_READY)
            addAction(ACTION_SCHEDULES_ERROR)
            addAction(ACTION_SCHEDULES_COMPLETE)
            addAction(ACTION_BOOKMARKS_CHANGED)
        }
        intentFilterTime = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.i("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // The host must be a MapActivity or this cast throws; doHiddenChanged installs this
        // fragment's listeners on the shared map each time the fragment becomes visible.
        val mapActivity = activity as MapActivity
        mapController = mapActivity.mapController
        // The wrappers must exist before doHiddenChanged binds markers, so onMapReady runs first
        // inside the same callback.
        mapController?.getMapAsync {
            onMapReady(it)
            // Apply the current visibility state to the map
            doHiddenChanged(isHidden)
        }

        setEmptyText(getString(R.string.ui_bookmarks_empty))
        listAdapter = bookmarksAdapter
        // Modal multi-choice lets a long press start the contextual action mode handled by
        // multiChoiceModeListener.
        listView.apply {
            // Set multi choice mode
            setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL)
            setMultiChoiceModeListener(multiChoiceModeListener)
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // Registered here and unregistered in onDestroyView, so account and schedule events update
        // the list even while the fragment is paused or hidden.
        localBroadcastManager.registerReceiver(intentReceiverActions, intentFilterActions!!)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Timber.i("onHiddenChanged hidden=$hidden")
        super.onHiddenChanged(hidden)
        doHiddenChanged(hidden)
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
    }

    override fun onResume() {
        super.onResume()
        // While resumed, time ticks reload the list once a minute so shown schedules stay current;
        // load also runs on every resume.
        Timber.i("onResume")

        // Register time update
        requireActivity().registerReceiver(intentReceiverTime, intentFilterTime!!)

        // Load bookmarks
        load()
    }

    override fun onPause() {
        Timber.i("onPause")
        // Unregister time update
        requireActivity().unregisterReceiver(intentReceiverTime)
        // Pairs with the registration in onResume, so no time broadcast reaches the fragment while
        // paused.
        super.onPause()
    }

    override fun onStop() {
        Timber.i("onStop")
        // Saved per fragment so the chosen order is restored on the next onCreate.
        stateHelper.setSortType(this, currentSort)
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false)
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView")
        // Pairs with the local registration made in onViewCreated.
        requireContext().unregisterLocalReceiver(intentReceiverActions)
        super.onDestroyView()
    }

    /*
     * Events
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Rows may hold a Stop or an Equipment; any other item type is ignored.
        val bookmark = l.getItemAtPosition(position)
        if (bookmark is Stop) {
            onStopItemClick(bookmark)
        } else if (bookmark is Equipment) {
            onEquipmentItemClick(bookmark)
        }
    }

    override fun onMapClick(latLng: LatLng) {
        // Tapping empty map clears the selection in all three wrappers.
        stopMapWrapper?.unselect()
        bikeMapWrapper?.unselect()
        parkMapWrapper?.unselect()
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // The tapped marker is looked up in each wrapper in turn. A first tap selects the item and
        // clears the other wrappers' selection; a tap on a marker already shown as detailed opens
        // the stop or equipment screen.
        stopMapWrapper?.getItemByMarker(marker)?.also {
            if (stopMapWrapper!!.isDetailed(marker)) {
                onStopItemClick(it)
            } else {
                stopMapWrapper?.select(it)
                bikeMapWrapper?.unselect()
                parkMapWrapper?.unselect()
            }
        }
        bikeMapWrapper?.getItemByMarker(marker)?.also {
            if (bikeMapWrapper!!.isDetailed(marker)) {
                onEquipmentItemClick(it)
            } else {
                bikeMapWrapper?.select(it)
                stopMapWrapper?.unselect()
                parkMapWrapper?.unselect()
            }
        }
        parkMapWrapper?.getItemByMarker(marker)?.also {
            if (parkMapWrapper!!.isDetailed(marker)) {
                onEquipmentItemClick(it)
            } else {
                parkMapWrapper?.select(it)
                stopMapWrapper?.unselect()
                bikeMapWrapper?.unselect()
            }
        }
        // False lets the map also run its default marker handling, such as centering on the marker
        // and showing its info window.
        return false
    }

    private fun onMapReady(map: GoogleMap) {
        Timber.d("onMapReady isHidden=$isHidden")
        // One wrapper per kind of marker, stop bookmarks, bikes and parks, all drawing on the same
        // map.
        stopMapWrapper = BookmarkStopMapWrapper(requireContext(), map)
        bikeMapWrapper = BikeMapWrapper(requireContext(), map)
        parkMapWrapper = ParkMapWrapper(requireContext(), map)
    }

    private fun doHiddenChanged(hidden: Boolean) {
        // On show, this fragment takes over the map's click listeners, clears the POI and camera
        // listeners, then draws its markers.
        if (!hidden) {
            mapController?.getMapAsync { map ->
                map.setOnMapClickListener(this)
                map.setOnMarkerClickListener(this)
                map.setOnPoiClickListener(null)
                map.setOnCameraChangeListener(null)
            }
            bindMapItems()
        } else {
            // On hide, any open selection mode is closed and every marker removed, leaving the map
            // empty for whatever is shown next.
            actionMode?.finish()

            stopMapWrapper?.removeMarkers()
            bikeMapWrapper?.removeMarkers()
            parkMapWrapper?.removeMarkers()
            mapController?.clear()
        }
    }

    private fun onStopItemClick(stop: Stop) {
        // A stop missing its route or stop code cannot open StopActivity, so an informational
        // dialog is shown instead.
        if (stop.routeCode.isEmpty() || stop.stopCode.isEmpty()) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_route_error_noMoreExisting)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else {
            startActivity(StopActivity.create(requireContext(), stop.routeCode, stop.directionCode, stop.stopCode))
        }
    }

    private fun onEquipmentItemClick(equipment: Equipment) {
        // Bikes and parks open the equipment detail screen, places open the itinerary screen, and
        // any other type does nothing.
        val intent = when (equipment.type) {
            TYPE_BIKE, TYPE_PARK -> {
                EquipmentActivity.create(requireContext(), equipment)
            }
            TYPE_PLACE -> {
                GoToActivity.create(requireContext(), equipment)
            }
            else -> null
        }
        if (intent != null) {
            startActivity(intent)
        }
    }

    /*
     * Load / Bind
     */
    private fun load() {
        Timber.d("load")
        // The loading indicator replaces the list only when nothing is shown yet, so a refresh
        // keeps the current rows visible.
        if (bookmarksAdapter.isEmpty) {
            setListShown(false)
        }

        // Fetch and sort happen in the execute block; the result goes to bindBookmarks and a
        // failure to bindError.
        execute(
            {
                bookmarksRepository.getBookmarks().also {
                    // Sorted with the comparator of the current order before binding, so the
                    // adapter receives rows already in order.
                    it.bookmarks.sortWith(COMPARATORS[currentSort])
                }
            },
            ::bindBookmarks,
            ::bindError)
    }

    internal fun bindError(e: Throwable) {
        // Reveals the list with a generic error message in place of the normal empty text.
        CrashlyticsUtils.logException(e)
        Timber.e(e, "bindError ${e.message}")
        setListShown(true)
        setEmptyText(getString(R.string.ui_error_default))
    }

    internal fun bindBookmarks(bookmarks: Bookmarks) {
        Timber.v("bindBookmarks $bookmarks")
        // Replaces the contents of the list shared with the adapter, not the list reference, so
        // the adapter sees the new rows.
        this.bookmarks.replaceAll(bookmarks.bookmarks)
        bookmarksBounds = computeBounds(this.bookmarks)

        // Mark as loaded
        if (!bookmarksAdapter.isEmpty || syncEnded) {
            // Revealed when rows exist or syncEnded is true; otherwise the loading state stays.
            setListShown(true)
        }

        // Group data is set before the change notification so one redraw covers both the rows and
        // their groups.
        bookmarksAdapter.setGroups(bookmarks.groups)
        bookmarksAdapter.notifyDataSetChanged()

        // Load extras
        if (bookmarks.hasStops()) {
            // Schedules and traffic alerts are fetched only when at least one stop is bookmarked;
            // bikes and parks likewise need a bookmark of that kind.
            loadSchedules(bookmarksAdapter.stopsBookmarks)
            loadTraffics()
        }
        if (bookmarks.hasBikes())
            loadBikes()
        if (bookmarks.hasParks())
            loadParks()

        // Update map
        if (!isHidden) {
            // While hidden the markers stay off the shared map; doHiddenChanged draws them when
            // the fragment is shown again.
            bindMapItems()
        }
    }

    private fun loadTraffics() {
        Timber.d("loadTraffics")
        val alertsRepository = AlertsRepository()
        // Two independent requests: disturbed route codes for the list rows, and all alerts for
        // the stop markers; the second passes no error callback.
        execute(
            block = { alertsRepository.getDisturbedRouteCodes() },
            onSuccess = { bookmarksAdapter.setDisturbedRouteCodes(it) },
            onError = { Timber.w("loadTraffics $it") }
        )
        execute(
            block = { alertsRepository.getAll() },
            onSuccess = {
                stopMapWrapper?.setTraffics(it)
                if (!isHidden) {
                    // Markers are redrawn only while visible; the alerts are still stored in the
                    // wrapper for the next draw.
                    stopMapWrapper?.refreshMarkers(true)
                }
            })
    }

    private fun loadBikes() {
        Timber.d("loadBikes")
        // Each loader sets its own bit in loaderMask here and clears it in onCompleted, whatever
        // the outcome.
        setLoading(LOADER_BIKES, true)
        // On failure the adapter gets an empty bike list while the map wrapper keeps its previous
        // equipment.
        execute(
            block = { bikesRepository.getAll(requireContext()) },
            onSuccess = {
                Timber.v("> loadBikes ${it.size}")
                bookmarksAdapter.setBikes(it)
                bookmarksAdapter.notifyDataSetChanged()

                bikeMapWrapper?.setEquipments(it)
                if (!isHidden) {
                    bikeMapWrapper?.refreshMarkers(true)
                }
            },
            onError = {
                Timber.w("loadBikes $it")
                bookmarksAdapter.setBikes(emptyList())
            },
            onCompleted = {
                setLoading(LOADER_BIKES, false)
            }
        )
    }

    private fun loadParks() {
        Timber.d("loadParks")
        setLoading(LOADER_PARKS, true)
        // Same flow as loadBikes, for parks and the park wrapper.
        execute(
            block = { parksRepository.getAll(requireContext()) },
            onSuccess = {
                Timber.v("> loadParks ${it.size}")
                bookmarksAdapter.setParks(it)
                bookmarksAdapter.notifyDataSetChanged()

                parkMapWrapper?.setEquipments(it)
                if (!isHidden) {
                    parkMapWrapper?.refreshMarkers(true)
                }
            },
            onError = {
                Timber.w("loadParks $it")
                bookmarksAdapter.setParks(emptyList())
            },
            onCompleted = {
                setLoading(LOADER_PARKS, false)
            }
        )
    }

    private fun loadSchedules(bookmarks: List<StopBookmark>) {
        Timber.d("loadSchedules $bookmarks")
        setLoading(LOADER_SCHEDULES, true)
        // Example: last realtime load stored as 10:05; at 10:05:40 the truncated now is still
        // 10:05, so realtime rows stay; from 10:06 they are cleared until the next realtime load
        // succeeds.
        if (lastRealtimeLoading < CalendarUtils.nowTruncateToMinuteInMillis()) bookmarksAdapter.setRealtimeSchedules(null)
        // Static schedules come first; the realtime load starts only after they arrive because it
        // takes bookmarksAdapter.schedules as input.
        execute(
            block = { schedulesRepository.getBookmarksSchedules(bookmarks) },
            onSuccess = {
                bookmarksAdapter.setSchedules(it)
                bookmarksAdapter.notifyDataSetChanged()
                if (useRealtimeSchedules) loadRealtimeSchedules(bookmarks)
                checkForEmptySchedules()
            },
            onError = { Timber.w("loadSchedules $it") },
            onCompleted = {
                setLoading(LOADER_SCHEDULES, false)
            })
    }

    private fun loadRealtimeSchedules(bookmarks: List<StopBookmark>) {
        Timber.d("loadRealtimeSchedules")
        setLoading(LOADER_REALTIME_SCHEDULES, true)
        // Checked again after static schedules arrived, so realtime rows that turned stale in the
        // meantime are dropped.
        if (lastRealtimeLoading < CalendarUtils.nowTruncateToMinuteInMillis()) bookmarksAdapter.setRealtimeSchedules(null)
        // On success the timestamp advances to the current minute; on failure realtime rows are
        // dropped and the static schedules remain shown.
        execute(
            block = { schedulesRepository.getBookmarksSchedulesRealtime(requireContext(), bookmarks, bookmarksAdapter.schedules) },
            onSuccess = {
                lastRealtimeLoading = CalendarUtils.nowTruncateToMinuteInMillis()
                bookmarksAdapter.setRealtimeSchedules(it)
                bookmarksAdapter.notifyDataSetChanged()
            },
            onError = {
                Timber.w("loadRealtimeSchedules $it")
                bookmarksAdapter.setRealtimeSchedules(null)
                bookmarksAdapter.notifyDataSetChanged()
            },
            onCompleted = {
                setLoading(LOADER_REALTIME_SCHEDULES, false)
            })
    }

    private fun checkForEmptySchedules() {
        Timber.v("checkForEmptySchedules")
        // Scans rows in display order; only stop bookmarks that have a direction name are checked.
        for (i in 0 until bookmarksAdapter.count) {
            val bookmark = bookmarksAdapter.getItem(i) as? StopBookmark
            // Check for empty schedules
            bookmark?.directionName?.run {
                val schedules = bookmarksAdapter.findSchedule(bookmark)
                if (schedules.isNullOrEmpty()) {
                    // The first stop without schedules starts the service once and ends the scan;
                    // the service then reports per stop through the schedule broadcasts.
                    fetchMissingSchedules()
                    return
                }
            }
        }
    }

    private fun fetchMissingSchedules() {
        Timber.d("fetchMissingSchedules")
        // This bit stays set until ACTION_SCHEDULES_COMPLETE arrives in intentReceiverActions.
        setLoading(LOADER_SERVICE, true)
        val intent = Intent(requireContext(), SchedulesService::class.java)
        requireContext().startService(intent)
    }

    /*
     * Sort
     */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_bookmarks, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Checks the menu entry of the current sort order, found through MENU_MAPPING.
        menu.findItem(MENU_MAPPING[currentSort])?.isChecked = true
        // The progress item is visible whenever any loader bit is set.
        menu.findItem(android.R.id.progress)?.isVisible = (loaderMask > 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuSortName -> menuSort(SORT_NAME)
            R.id.menuSortDistance -> menuSort(SORT_DISTANCE)
        }
        // The super result is returned even for the sort items handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun menuSort(sortOrder: Int, forceLocationRequest: Boolean = false) {
        Timber.d("menuSort $sortOrder")
        execute(
            {
                // Sorting by distance needs the location permission and an enabled location
                if (sortOrder == SORT_DISTANCE && !forceLocationRequest) {
                    // Without permission the request is sent and the order stays unchanged;
                    // onRequestPermissionsResult calls menuSort again.
                    if (!PermissionUtils.checkLocationPermission(requireContext())) {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERM_LOCATION)
                        false
                    } else if (!LocationUtils.hasLocationAvailable(requireActivity())) {
                        // With location off the settings dialog is shown; onActivityResult then
                        // calls menuSort with forceLocationRequest true, skipping these checks.
                        showLocationDisabledDialog(REQ_LOCATION)
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
            },
            { result ->
                if (result) {
                    // Only a true result changes the order; the new comparator is applied and the
                    // menu check mark refreshed.
                    currentSort = sortOrder
                    sort()
                    invalidateOptionMenu()
                } else {
                    Timber.w("Can't switch to sort order #$sortOrder")
                }
            },
            { Timber.w("menuSort $it") }
        )
    }

    private fun sort() {
        Timber.v("sort")
        // Reorders the adapter rows in place; the distance comparator uses the last location set
        // in onLocationChanged.
        bookmarksAdapter.sort(COMPARATORS[currentSort])
    }

    /*
     * Map
     */
    private fun bindMapItems() {
        Timber.v("loadMapItems bookmarksBounds=$bookmarksBounds")

        // Each wrapper's item list is replaced in place with the matching bookmarks: stop
        // bookmarks, bike equipment and park equipment.
        val stops = bookmarks
            .filterIsInstance<StopBookmark>()
        (stopMapWrapper?.items as MutableList<Stop>?)?.replaceAll(stops)
        stopMapWrapper?.refreshMarkers()

        val bikes = bookmarks
            .filterIsInstance<Equipment>()
            .filter { it.type == TYPE_BIKE }
        (bikeMapWrapper?.items as MutableList<Equipment>?)?.replaceAll(bikes)
        bikeMapWrapper?.refreshMarkers()

        val parks = bookmarks
            .filterIsInstance<Equipment>()
            .filter { it.type == TYPE_PARK }
        (parkMapWrapper?.items as MutableList<Equipment>?)?.replaceAll(parks)
        parkMapWrapper?.refreshMarkers()

        // The camera fits all bookmarks when there are any; otherwise MainActivity supplies the
        // map center, so the host must be a MainActivity in that case.
        bookmarksBounds?.let { mapController?.centerCamera(it) } ?: run {
            (requireActivity() as MainActivity).loadMapCenter()
        }
    }

    /*
     * Contextual menu
     */
    private var actionMode: ActionMode? = null
    /**
     * Drives the contextual action bar shown during multi-selection.
     */
    private val multiChoiceModeListener: MultiChoiceModeListener = object : MultiChoiceModeListener {
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            val listView = listView
            val currentBookmark = listView.getItemAtPosition(position) as Bookmarkable? ?: return
            val checkedItems = listView.checkedItemPositions
            // Walks every row of the list, not only the checked ones.
            val checkedItemsCount = listView.count

            for (i in 0 until checkedItemsCount) {
                // A position absent from the sparse array counts as unchecked.
                val isChecked = checkedItems.indexOfKey(i).let { it >= 0 && checkedItems.valueAt(it) }
                // Only other rows whose state differs from the new state are considered.
                val otherBookmark = if (i != position && isChecked != checked) {
                    listView.getItemAtPosition(i) as Bookmarkable? ?: continue
                } else continue

                // Rows holding the same bookmarkable, matched by type and id, follow the toggled
                // row. Example: one stop shown at rows 2 and 7; checking row 2 checks row 7, and
                // the nested callback for row 7 finds row 2 already checked and changes nothing.
                if (currentBookmark.isSameType(otherBookmark) && currentBookmark.bookmarkableId == otherBookmark.bookmarkableId) {
                    listView.setItemChecked(i, checked)
                }
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: android.view.Menu): Boolean {
            Timber.d("onCreateActionMode")
            // The host must be a BaseActivity; it is told that action mode is starting.
            val activity = requireActivity() as BaseActivity
            activity.onEnterActionMode()
            val menuInflater = activity.menuInflater
            menuInflater.inflate(R.menu.fragment_bookmarks_contextual, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: android.view.Menu): Boolean {
            actionMode = mode
            with(requireActivity() as BaseActivity) { onEnterActionMode() }
            // False tells the framework the menu was not changed; actionMode is kept so hiding the
            // fragment or finishing group assignment can close the mode.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.menuDelete) {
                deleteSelectedBookmarks()
                // Delete finishes the mode at once, while group assignment leaves it open until
                // assignWithGroups completes.
                mode.finish()
            } else if (item.itemId == R.id.menuGroups) {
                assignGroups()
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            Timber.d("onDestroyActionMode")
            with(requireActivity() as BaseActivity) { onExitActionMode() }
            actionMode = null
            // Unchecks every row and redraws once the mode ends, whether finished in code or by
            // the user.
            uncheckAll()
            bookmarksAdapter.notifyDataSetChanged()
        }
    }

    private fun uncheckAll() {
        val checkedItems = listView.checkedItemPositions
        val checkedItemsCount = checkedItems.size()

        // Iterates the sparse array entries, clearing only rows still marked true.
        for (i in 0 until checkedItemsCount) {
            if (checkedItems.valueAt(i)) {
                listView.setItemChecked(checkedItems.keyAt(i), false)
            }
        }
    }

    private fun deleteSelectedBookmarks() {
        val checkedItems = listView.checkedItemPositions
        val stops: MutableList<Stop> = ArrayList()
        val equipments: MutableList<Equipment> = ArrayList()
        // Checked rows are split by type because removeBookmarks takes stops and equipment
        // separately; other bookmarkable types are left out.
        for (i in 0 until checkedItems.size()) {
            if (checkedItems.valueAt(i)) {
                when (val item = bookmarksAdapter.getItem(checkedItems.keyAt(i)) as Bookmarkable?) {
                    is Stop -> {
                        stops.add(item)
                    }
                    is Equipment -> {
                        equipments.add(item)
                    }
                }
            }
        }
        // After removal the whole list is reloaded from the repository rather than edited locally.
        execute(
            { bookmarksRepository.removeBookmarks(requireContext(), stops, equipments) },
            { load() },
            { Timber.w("deleteSelectedBookmarks $it") }
        )
    }

    /*
     * Groups
     */
    private fun assignGroups() {
        // Both getters read the list view, so they are read here before the work is handed to
        // execute.
        val checkedItemsGroups = checkedItemsGroups
        val checkedItems = checkedItems
        execute(
            {
                // A null result means there is no group to offer, which onHasNoGroups handles.
                AssignGroupsDialog(checkedItems, checkedItemsGroups, this)()
            },
            { groupDialogFragment ->
                if (groupDialogFragment == null) {
                    onHasNoGroups()
                } else {
                    // The target fragment lets the dialog reach this fragment's assignWithGroups.
                    groupDialogFragment.setTargetFragment(this, 0)
                    groupDialogFragment.show(requireActivity().supportFragmentManager, "GroupDialogFragment")
                }
            },
            { Timber.w("assignGroups $it") }
        )
    }

    override fun assignWithGroups(items: List<Bookmarkable>, groupIds: LongArray, selectState: BooleanArray) {
        Timber.d("assignWithGroups $items $groupIds $selectState")
        // Runs the assignment, reloads on success, and finishes the action mode in the completion
        // callback.
        execute(
            { AssignWithGroupsWork(items, groupIds, selectState, this).run() },
            { load() },
            { Timber.w("assignWithGroups $it") },
            { actionMode?.finish() })
    }

    private fun onHasNoGroups() {
        // Offers to open GroupsActivity in add mode when there is no group to assign to.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.ui_bookmarks_noGroupDialog_title)
            .setMessage(R.string.ui_bookmarks_noGroupDialog_text)
            .setNegativeButton(R.string.ui_no, null)
            .setPositiveButton(R.string.ui_yes) { _: DialogInterface?, _: Int ->
                startActivity(GroupsActivity.createWithAdd(requireContext()))
            }
            .show()
    }

    /*
     * Location delegate
     */
    override fun onLocationChanged(location: Location) {
        Timber.v("onLocationChanged $location (currentSort : $currentSort)")
        // The distance comparator lives in the companion object, so the location is set on one
        // instance shared by every fragment of this class.
        lastUserLocation = location
        (COMPARATORS[SORT_DISTANCE] as BookmarkableDistanceComparator).setLocationToCompare(location)

        // Rows are re-sorted only under distance order; under name order the location is just
        // stored.
        if (currentSort == SORT_DISTANCE) {
            sort()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.i("onRequestPermissionsResult $requestCode")
        // Both request codes equal 1, but permission results and activity results arrive through
        // different methods, so each handler only sees its own kind.
        if (requestCode == REQ_PERM_LOCATION) {
            if (PermissionUtils.checkLocationPermission(requireContext())) {
                if (LocationUtils.hasLocationAvailable(requireActivity())) {
                    // Permission granted with location on retries the sort; a denied permission
                    // leaves the order unchanged.
                    menuSort(SORT_DISTANCE)
                } else {
                    showLocationDisabledDialog(REQ_LOCATION)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, result: Int, data: Intent?) {
        super.onActivityResult(requestCode, result, data)
        Timber.i("onActivityResult $requestCode $result")
        if (requestCode == REQ_LOCATION && result == Activity.RESULT_OK) {
            // Location was just enabled through the settings dialog, so menuSort skips its checks.
            menuSort(SORT_DISTANCE, true)
        }
    }

    internal fun showLocationDisabledDialog(requestCode: Int) {
        Timber.v("showLocationDisabledDialog")
        // Asks Play services whether current settings allow balanced-power location; setAlwaysShow
        // makes the resolution dialog appear.
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true)
        LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(builder.build())
            .addOnCompleteListener { task ->
                val exception = task.exception
                // Only a resolvable failure opens the system dialog, whose outcome returns through
                // onActivityResult with requestCode; success or other errors do nothing.
                if (exception is ResolvableApiException) {
                    try {
                        startIntentSenderForResult(exception.resolution.intentSender, requestCode, null, 0, 0, 0, null)
                    } catch (e: Exception) {
                        Timber.e("showLocationDisabledDialog ${e.message}")
                    }
                }
            }
    }

    /**
     * loaderMask holds one bit per running loader, and the menu is refreshed only when the mask
     * moves between zero and nonzero. Example: start schedules 0→1 refreshes, start bikes 1→9 does
     * not, end schedules 9→8 does not, end bikes 8→0 refreshes.
     */
    private fun setLoading(loading: Int, state: Boolean) {
        val wasZero: Boolean
        if (state) {
            wasZero = (loaderMask == 0)
            loaderMask = loaderMask or loading
        } else {
            loaderMask = loaderMask and loading.inv()
            wasZero = (loaderMask == 0)
        }
        // While hidden no refresh is requested; the progress item is recomputed on the next
        // onPrepareOptionsMenu.
        if (!isHidden && wasZero) {
            (requireActivity() as? AppCompatActivity)?.invalidateOptionsMenu()
        }
    }

    private val intentReceiverTime: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("onReceive ${intent.action} : ${intent.extras}")
            // Any of the three time actions reloads all bookmarks and their schedules.
            when (intent.action) {
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED -> load()
            }
        }
    }

    private val intentReceiverActions: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("onReceive ${intent.action} : ${intent.extras}")
            when (intent.action) {
                // An account switch is starting: the list is hidden without animation and its rows
                // dropped until the success or failure broadcast triggers a reload.
                ACTION_USER_CHANGE_START -> {
                    setListShown(false, false)
                    bookmarksAdapter.clear()
                }
                ACTION_USER_CHANGE_SUCCESS,
                ACTION_USER_CHANGE_FAILURE -> {
                    load()
                }
                ACTION_SCHEDULES_FETCH -> {
                    // The stop id falls back to 0 when the extra is missing.
                    val stopId = intent.getLongExtra(EXTRA_STOP_ID, 0)
                    bookmarksAdapter.setStopIdLoading(stopId)
                    bookmarksAdapter.notifyDataSetChanged()
                }
                ACTION_SCHEDULES_READY -> {
                    val stopId = intent.getLongExtra(EXTRA_STOP_ID, 0)
                    // Clears the error mark for that stop, then reloads schedules for every stop
                    // bookmark.
                    bookmarksAdapter.removeLoadingError(stopId)
                    loadSchedules(bookmarksAdapter.stopsBookmarks)
                }
                ACTION_SCHEDULES_ERROR -> {
                    val stopId = intent.getLongExtra(EXTRA_STOP_ID, 0)
                    bookmarksAdapter.markLoadingError(stopId)
                    bookmarksAdapter.notifyDataSetChanged()
                }
                ACTION_SCHEDULES_COMPLETE -> {
                    // Clears the service bit set by fetchMissingSchedules.
                    setLoading(LOADER_SERVICE, false)
                }
                ACTION_BOOKMARKS_CHANGED -> {
                    load()
                }
            }
        }
    }

    private fun computeBounds(list: List<Bookmarkable>): LatLngBounds? {
        // Empty input gives no bounds, so bindMapItems falls back to the activity's map center.
        if (list.isEmpty()) {
            return null
        }

        // Start values are the opposite extremes, so the first bookmark sets all four edges.
        var topLat = -90.0
        var leftLng = 180.0
        var bottomLat = 90.0
        var rightLng = -180.0

        list.forEach {
            // Example: bookmarks at (48.10, -1.70) and (48.12, -1.65) give south-west (48.10,
            // -1.70) and north-east (48.12, -1.65); a single bookmark gives a zero-size box.
            bottomLat = bottomLat.coerceAtMost(it.latitude)
            topLat = topLat.coerceAtLeast(it.latitude)
            leftLng = leftLng.coerceAtMost(it.longitude)
            rightLng = rightLng.coerceAtLeast(it.longitude)
        }

        return LatLngBounds(LatLng(bottomLat, leftLng), LatLng(topLat, rightLng))
    }

    companion object {
        /**
         * Sort values double as keys in MENU_MAPPING, COMPARATORS and the stored state.
         */
        private const val SORT_NAME = 0
        private const val SORT_DISTANCE = 1
        private const val SORT_DEFAULT = SORT_NAME

        /**
         * Powers of two, so each loader owns one bit of loaderMask and several can run at once.
         */
        private const val LOADER_SCHEDULES = 1
        private const val LOADER_REALTIME_SCHEDULES = 2
        private const val LOADER_SERVICE = 4
        private const val LOADER_BIKES = 8
        private const val LOADER_PARKS = 16

        private const val REQ_PERM_LOCATION = 1
        private const val REQ_LOCATION = 1

        /**
         * Matched against incoming intent actions in intentReceiverActions.
         */
        private const val ACTION_USER_CHANGE_START = "AccountManager.ACTION_USER_CHANGE_START"
        private const val ACTION_USER_CHANGE_SUCCESS = "AccountManager.ACTION_USER_CHANGE_SUCCESS"
        private const val ACTION_USER_CHANGE_FAILURE = "AccountManager.ACTION_USER_CHANGE_FAILURE"
        private const val ACTION_SCHEDULES_FETCH = "SchedulesService.ACTION_SCHEDULES_FETCH"
        private const val ACTION_SCHEDULES_READY = "SchedulesService.ACTION_SCHEDULES_READY"
        private const val ACTION_SCHEDULES_ERROR = "SchedulesService.ACTION_SCHEDULES_ERROR"
        private const val ACTION_SCHEDULES_COMPLETE = "SchedulesService.ACTION_SCHEDULES_COMPLETE"
        private const val ACTION_BOOKMARKS_CHANGED = "BookmarksRepository.ACTION_BOOKMARKS_CHANGED"
        private const val EXTRA_STOP_ID = "SchedulesService.EXTRA_STOP_ID"

        /**
         * Map each sort order to its menu item id and comparator; both are filled once in init.
         */
        private val MENU_MAPPING: SparseIntArray
        private val COMPARATORS = SparseArray<Comparator<in Bookmarkable>>()

        init {
            MENU_MAPPING = SparseIntArray().apply {
                append(SORT_NAME, R.id.menuSortName)
                append(SORT_DISTANCE, R.id.menuSortDistance)
            }

            COMPARATORS.append(SORT_NAME, BookmarkableNameComparator())
            // A single distance comparator instance, whose reference location onLocationChanged
            // updates.
            COMPARATORS.append(SORT_DISTANCE, BookmarkableDistanceComparator())
        }
    }
}
