/*
 * Implements a place picker that reads the search field in the host activity and fills a list,
 * then hands the chosen place back to the activity as its result before finishing it. While a
 * query is typed, matching saved equipments are searched at once and a cloud place search runs
 * after a 400 ms pause. With an empty query it instead lists the current location, ongoing event
 * suggestions with saved places, and the search history. Each source owns one bit of loaderMask,
 * and setLoading turns that mask into progress, empty and list visibility. A current-location pick
 * waits in pendingPlaceResult until location permission is granted.
 */
package net.garvotia.search.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import net.garvotia.R
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseFragment
import net.garvotia.core.ui.ErrorView
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.data.EventSuggestionsRepository
import net.garvotia.search.data.cloud.PlacesCloudGateway
import net.garvotia.search.data.file.PlaceHistoryFileGateway
import net.garvotia.search.data.model.Action
import net.garvotia.search.data.model.Place
import net.garvotia.search.domain.EquipmentToPlaceTransformer
import net.garvotia.search.domain.EquipmentToPlaceTransformer.toPlace
import net.garvotia.settings.ui.PlacesManagerActivity
import timber.log.Timber

class PlaceFinderFragment : BaseFragment(R.layout.fragment_place_finder),
    ModalSearchView.OnQueryTextListener,
    PlaceAdapter.Callback {

    /**
     * Runs on the main looper, so the debounced trigger runs on the UI thread alongside
     * onQueryTextChange and can read currentFilter directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var placeAdapter: PlaceAdapter
    private lateinit var modalSearchView: ModalSearchView
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorView
    private lateinit var progressView: View

    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var placesCloudGateway: PlacesCloudGateway
    private lateinit var equipmentsDatabaseGateway: EquipmentsDatabaseGateway
    private lateinit var placeHistoryFileGateway: PlaceHistoryFileGateway
    private lateinit var eventSuggestionsRepository: EventSuggestionsRepository

    /**
     * Reads currentFilter when it runs, not when it was posted, so the latest text wins.
     * Whitespace-only text such as "  " trims to empty and starts no cloud search.
     */
    private val trigger = Runnable {
        currentFilter?.trim()?.takeIf { it.isNotBlank() }?.let {
            searchForPlaces(it)
        }
    }

    /**
     * Bit 1 is the equipment search, bit 2 the cloud place search and bit 4 the user places load.
     * Any set bit means loading.
     */
    private var loaderMask: Int = 0
    private var currentFilter: String? = null
    /**
     * Holds a current-location pick while the permission request is pending. setLocation reads it
     * again from the permission callback.
     */
    private var pendingPlaceResult: Place? = null
    private var showOnlyAddresses = false
    private var showCurrentLocation = false
    /**
     * Actions are matched by id in onActionItemClick, so these two ids must stay distinct.
     */
    private val manageAddressesAction = Action(0, R.string.ui_settings_addresses_manager)
    private val clearHistoryAction = Action(1, R.string.ui_search_clearHistory)
    /**
     * Kept so a newer query can cancel an older search before its results replace the list.
     */
    private var placeSearchJob: Job? = null
    private var equipmentSearchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        placeAdapter = PlaceAdapter(requireContext(), this, this)
        placesCloudGateway = PlacesCloudGateway(requireContext())
        equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
        placeHistoryFileGateway = PlaceHistoryFileGateway(requireContext())
        eventSuggestionsRepository = EventSuggestionsRepository()

        // Without arguments both flags keep their false defaults.
        arguments?.apply {
            showOnlyAddresses = getBoolean("PlaceFinderFragment.SHOW_ONLY_ADDRESSES")
            showCurrentLocation = getBoolean("PlaceFinderFragment.SHOW_CURRENT_LOCATION")
        }

        locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(android.R.id.list)
        emptyView = view.findViewById(android.R.id.empty)
        progressView = view.findViewById(android.R.id.progress)

        recyclerView.addItemDecoration(PlaceDividerItemDecoration(requireContext()))
        recyclerView.itemAnimator = null
        recyclerView.adapter = placeAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The search view belongs to the activity layout, not to this fragment's view, so it is
        // looked up through the activity.
        modalSearchView = requireActivity().findViewById(R.id.searchView)
        modalSearchView.setOnQueryTextListener(this)
        modalSearchView.requestFocus()
        modalSearchView.setHint(
            if (showOnlyAddresses) {
                R.string.ui_search_address_hint
            } else {
                R.string.ui_search_address_stop_park_bike_hint
            }
        )

        // create() does not put this query key, so a prefilled query only appears if the caller
        // adds it to the bundle itself. Selecting all the text lets the first keystroke replace
        // it.
        if (arguments != null) {
            requireArguments().getString("PlaceFinderFragment.QUERY")?.let { query ->
                with(modalSearchView) {
                    setText(query)
                    setSelected(true)
                    selectAll()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from PlacesManagerActivity reloads saved places when no query is typed. An
        // active query keeps its search results.
        if (!showOnlyAddresses && TextUtils.isEmpty(currentFilter)) {
            loadUserPlaces()
        }
    }

    override fun onActionClick(action: Action) {
        onActionItemClick(action)
    }

    override fun onPlaceClick(place: Place) {
        onPlaceItemClick(place)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When the permission is blocked, only the app settings page can grant it. Otherwise
        // setLocation returns the pending place if permission is now granted, and a plain denial
        // leaves the list open.
        if (PermissionUtils.isLocationPermissionBlocked(requireActivity())) {
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.ui_permission_enable_dialog_title)
                .setMessage(R.string.ui_permission_enable_dialog_message)
                .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                    PermissionUtils.startApplicationDetailsSettings(requireActivity())
                }
                .setNegativeButton(R.string.ui_permission_enable_dialog_cancel, null)
                .show()
        } else {
            setLocation()
        }
    }

    private fun onActionItemClick(item: Action) {
        when (item.id) {
            manageAddressesAction.id -> {
                startActivity(Intent(activity, PlacesManagerActivity::class.java))
            }
            clearHistoryAction.id -> {
                placeHistoryFileGateway.clear()
                loadUserPlaces()
            }
        }
    }

    private fun onPlaceItemClick(item: Place) {
        // History records only ordinary results. Favorites, the current location and events are
        // never added.
        if (!item.isFavorite && !item.isCurrentLocation && !item.isEvent) {
            placeHistoryFileGateway.add(item)
        }

        if (item.isCurrentLocation) {
            pendingPlaceResult = item
            // The result is returned once the location permission is granted
            if (!PermissionUtils.checkLocationPermission(requireContext())) {
                PermissionUtils.requestNeededPermissions(activity)
                return
            }
            setLocation()
        } else {
            returnResult(item)
        }
    }

    /**
     * Does nothing when no place is pending or permission is still missing.
     */
    private fun setLocation() {
        pendingPlaceResult?.also { item ->
            if (PermissionUtils.checkLocationPermission(requireContext())) {
                returnResult(item)
            }
        }
    }

    private fun returnResult(result: Place) {
        val data = Intent().apply {
            // Callers read this extra back with getPlace, which uses the same key.
            putExtra("PlaceFinderFragment.PLACE", result)
        }
        with(requireActivity()) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onQueryTextChange(newText: String) {
        currentFilter = newText
        // Both jobs are cancelled first so results for the previous text cannot overwrite the new
        // state.
        equipmentSearchJob?.cancel()
        placeSearchJob?.cancel()

        if (TextUtils.isEmpty(currentFilter)) {
            if (showOnlyAddresses) {
                placeAdapter.clear()
            } else {
                loadUserPlaces()
            }
            // An empty query clears bit 2 and drops any pending trigger, so no cloud search starts
            // for text that is gone.
            setLoading(2, false)
            handler.removeCallbacks(trigger)
        } else {
            if (!showOnlyAddresses) {
                // The equipment search runs at once with no debounce. The cloud search is delayed
                // instead.
                searchForEquipments(newText)
            }
            // Bit 2 is set before the 400 ms wait so progress shows during the pause. Typing "a",
            // "ab", "abc" quickly reposts the trigger each time and runs one search for "abc" 400
            // ms after the last key.
            setLoading(2, true)
            handler.removeCallbacks(trigger)
            handler.postDelayed(trigger, 400L)
        }
    }

    private fun setLoading(flag: Int, loading: Boolean) {
        Timber.d("setLoading mask=$flag loading=$loading")
        // Example: the mask starts at 0. setLoading(1, true) makes it 1, and setLoading(2, true)
        // makes it 3. setLoading(1, false) gives 3 and the inverse of 1, which is 2, so loading
        // continues.
        loaderMask = if (loading) {
            loaderMask or flag
        } else {
            loaderMask and flag.inv()
        }

        val isLoading = loaderMask > 0
        modalSearchView.setProgress(isLoading)
        // The list stays visible during loading if it already has rows, and the progress view
        // shows only over an empty list. The empty view shows only when idle with no rows.
        emptyView.isVisible = !isLoading && placeAdapter.isEmpty
        progressView.isVisible = isLoading && placeAdapter.isEmpty
        recyclerView.isVisible = !isLoading || !placeAdapter.isEmpty
    }

    private fun searchForEquipments(filter: String) {
        Timber.d("searchForEquipments $filter")
        // This bit is cleared only in the completion callback below.
        setLoading(1, true)

        equipmentSearchJob?.cancel()
        equipmentSearchJob = execute(
            this,
            {
                equipmentsDatabaseGateway.getEquipmentsByKeyword(filter)
                    .map { it.toPlace() }
            },
            { equipments ->
                Timber.d("onSearchForEquipmentsSuccess size=${equipments.size}")
                placeAdapter.setEquipments(equipments)
            },
            { error ->
                Timber.e(error, "onSearchForEquipmentsError ${error.message}")
                // On error the equipment rows are replaced by an empty list, so stale matches are
                // not left showing.
                placeAdapter.setEquipments(emptyList())
            },
            {
                Timber.v("onSearchForEquipmentsComplete")
                setLoading(1, false)
            }
        )
    }

    private fun searchForPlaces(filter: String) {
        Timber.d("searchForPlaces $filter")
        // Setting bit 2 again repeats what onQueryTextChange already set, and an OR of a set bit
        // changes nothing.
        setLoading(2, true)

        placeSearchJob?.cancel()
        placeSearchJob = execute(
            this,
            {
                placesCloudGateway.get(requireContext(), filter)
            },
            { places ->
                Timber.d("onSearchForPlacesSuccess size=${places.size}")
                placeAdapter.setPlaces(places)
            },
            { error ->
                Timber.e("onSearchForPlacesError ${error.message}")
                placeAdapter.setPlaces(emptyList())
            },
            {
                Timber.v("onSearchForPlacesComplete")
                setLoading(2, false)
            }
        )
    }

    private fun loadUserPlaces() {
        Timber.d("loadUserPlaces")
        // The adapter is cleared up front, and the sections are then applied in list order:
        // current location, suggestions with saved places, then history.
        placeAdapter.clear()
        setLoading(4, true)

        execute(
            this,
            {
                arrayListOf(
                    getCurrentPosition(),
                    getPlaces(),
                    getPlacesHistory()
                )
            },
            { resultSections ->
                for (resultSection in resultSections) {
                    // Only the current-position section sets clearAll. It empties the adapter
                    // again just before its rows are added.
                    if (resultSection.clearAll) {
                        placeAdapter.clear()
                    }
                    placeAdapter.addAll(resultSection.results)
                    resultSection.footerAction?.let {
                        // A footer action is added only under a non-empty section. For example, an
                        // empty history shows no clear-history action.
                        if (resultSection.results.isNotEmpty()) {
                            placeAdapter.add(it)
                        }
                    }
                }
            },
            { error ->
                CrashlyticsUtils.logException(error)
                // On failure the list is emptied rather than left with partial sections.
                placeAdapter.clear()
            },
            {
                setLoading(4, false)
            }
        )
    }

    private fun getCurrentPosition(): ResultSection {
        return ResultSection(
            buildList {
                // With showCurrentLocation false the section has no rows, but it still clears the
                // adapter.
                if (showCurrentLocation) {
                    add(
                        Place.createCurrentLocationPlace(
                            getString(R.string.ui_itineraries_myLocation)
                        )
                    )
                }
            },
            clearAll = true
        )
    }

    private fun getPlacesHistory(): ResultSection {
        return ResultSection(
            placeHistoryFileGateway.get(),
            clearHistoryAction
        )
    }

    private fun getPlaces(): ResultSection {
        val suggestions = eventSuggestionsRepository
            .getOngoingSuggestions(requireContext())
            .map { it.toPlace() }

        // union drops places that are equal to an earlier one and keeps the suggestions first,
        // followed by saved places not already present.
        return ResultSection(
            suggestions
                .union(
                    equipmentsDatabaseGateway
                        .getEquipments(Equipment.Type.TYPE_PLACE)
                        .map { it.toPlace() }
                )
                .toList(),
            manageAddressesAction,
            false
        )
    }

    companion object {
        /**
         * Returns null when the intent is null or carries no place.
         */
        fun getPlace(intent: Intent?): Place? {
            return intent?.getParcelableExtra("PlaceFinderFragment.PLACE")
        }

        /**
         * Builds the arguments bundle that onCreate reads, using the same keys.
         */
        fun create(showOnlyAddresses: Boolean, showCurrentLocation: Boolean) = bundleOf(
            "PlaceFinderFragment.SHOW_ONLY_ADDRESSES" to showOnlyAddresses,
            "PlaceFinderFragment.SHOW_CURRENT_LOCATION" to showCurrentLocation
        )
    }

    /**
     * One group of rows in the user places list, with an optional footer action. The secondary
     * constructor covers sections that have no footer.
     */
    private class ResultSection(
        val results: List<Place>,
        val footerAction: Action?,
        val clearAll: Boolean = false
    ) {
        constructor(results: List<Place>, clearAll: Boolean) : this(results, null, clearAll)
    }
}
