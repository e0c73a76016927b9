/*
 * Drives the itinerary planner screen: a form with start and end places, a map with draggable
 * start and end markers, a history list while searching, and results shown as either a list or a
 * planning view. Places arrive from the place picker, map taps, marker drags, history or place
 * clicks, URIs and device location; each path edits itineraryRequest.from or .to in place and then
 * calls onStartUpdate or onEndUpdate, which refresh the form and marker and fire
 * triggerItineraryRequest once the request is ready. triggerItineraryRequest records history,
 * waits on the conflated location channel for any "my location" end lacking coordinates, fetches
 * itineraries and binds either the results or an error. viewState moves between SEARCH, LOADING
 * and RESULT, and the back callback is enabled outside SEARCH so that back returns to the search
 * form. The request and results survive recreation through the saved instance Bundle.
 */
package net.garvotia.itineraries.ui

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import net.garvotia.R
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.animateMarkerPosition
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.DividerItemDecoration
import net.garvotia.core.ui.ErrorView
import net.garvotia.core.ui.Locationable
import net.garvotia.core.ui.MapAdapterFragment
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.AboutDialogFragment
import net.garvotia.itineraries.data.EventSuggestionsRepository
import net.garvotia.itineraries.data.PlacesGeocodingGateway
import net.garvotia.itineraries.data.cloud.ItineraryCloudGateway
import net.garvotia.itineraries.data.file.ItineraryHistoryFileGateway
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.ItineraryHistory
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.domain.ItineraryFormController
import net.garvotia.itineraries.ui.settings.ItineraryBanRoutesDialogFragment
import net.garvotia.itineraries.ui.settings.ItineraryModeDialogFragment
import net.garvotia.itineraries.ui.settings.ItineraryOptimizationDialogFragment
import net.garvotia.itineraries.ui.settings.ItineraryTimeDialogFragment
import net.garvotia.search.ui.PlaceFinderActivity
import net.garvotia.settings.data.PrefUtils
import timber.log.Timber
import java.util.Date

/**
 * Acts as the callback target for the form controller, both list adapters and the planning view,
 * so clicks from any of them land in the override methods below.
 */
class ItinerariesFragment : MapAdapterFragment(),
    Locationable,
    ItineraryFormController.Callback,
    ItinerariesAdapter.Callback,
    PlanningView.Callback,
    ItinerariesHistoryAdapter.Callback {

    /**
     * Holds the persisted view mode, read once in onCreate and written back in onDestroyView.
     */
    private lateinit var stateHelper: StateHelper
    private val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
    /**
     * Fetches itineraries for a request, only from inside the job started by
     * triggerItineraryRequest.
     */
    private lateinit var itineraryController: ItineraryCloudGateway
    private lateinit var placesGeocodingGateway: PlacesGeocodingGateway
    /**
     * Each triggered request is appended here; loadHistory reads it and removeFromHistory deletes
     * from it.
     */
    private lateinit var itineraryHistoryFileGateway: ItineraryHistoryFileGateway
    private lateinit var eventSuggestionsRepository: EventSuggestionsRepository
    private lateinit var itineraryFormController: ItineraryFormController
    private lateinit var itineraryUserView: ImageView
    private lateinit var contentView: View
    /**
     * Readable from outside the fragment, but only this class assigns it.
     */
    lateinit var loadingView: View
        private set
    private lateinit var errorView: ErrorView
    private lateinit var recyclerView: RecyclerView
    private lateinit var historyAdapter: ItinerariesHistoryAdapter

    private lateinit var planningScrollView: TwoDimensionalScrollView
    private lateinit var planningView: PlanningView

    private lateinit var itinerariesAdapter: ItinerariesAdapter
    private lateinit var itinerariesDividerItemDecoration: DividerItemDecoration
    private lateinit var historyDividerItemDecoration: DividerItemDecoration
    /**
     * Holds VIEW_MODE_PLANNING (0) or VIEW_MODE_LIST (1); it picks which results view
     * switchToResultMode and bindItineraries show.
     */
    private var itineraryViewMode: Int = 0

    /**
     * Starts disabled; switchToLoadingMode and switchToResultMode enable it, while
     * switchToSearchMode and hiding the fragment disable it, so back leaves the results only when
     * there is something to leave.
     */
    private val onBackPressedListener: OnBackPressedCallback by lazy {
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                this@ItinerariesFragment.switchToSearchMode()
            }
        }
    }

    private var googleMap: GoogleMap? = null

    /**
     * Null while the map is not ready, while the matching place has no coordinates, or after a
     * failed reverse geocode; onDestroyView drops both.
     */
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null

    /**
     * Null until loadMapBounds completes; onLocationChanged ignores location updates until then.
     */
    private var mapBounds: LatLngBounds? = null
    /**
     * Most recent device fix, also used by locationEquals to tell whether a tapped point is the
     * user's own position.
     */
    private var lastLocation: Location? = null
    private var mapPadding: Int = 0
    /**
     * Its from and to objects are edited in place by many methods, and onAddressUpdate tells them
     * apart by identity, so replacing them swaps the targets of pending geocoding callbacks.
     */
    private var itineraryRequest = ItineraryRequest()
    /**
     * Last fetched results; saved in the Bundle, handed to the ban routes dialog and emptied by
     * switchToSearchMode.
     */
    private var itineraries = ArrayList<Itinerary>()

    /**
     * Cancelled before each new request and when returning to search, so a slow earlier fetch
     * cannot bind over newer state.
     */
    private var itineraryJob: Job? = null

    private var viewState: ViewState = ViewState.SEARCH
    /**
     * CONFLATED keeps only the newest location, so sending never waits and a receiver always gets
     * the latest fix rather than a backlog.
     */
    private val lastLocationChannel: Channel<Location> = Channel(Channel.CONFLATED)

    private enum class ViewState {
        SEARCH, LOADING, RESULT
    }

    /**
     * Gateways are created before loadMapBounds runs; a restored Bundle brings back the request
     * and results, while a fresh start seeds transit modes and optimize type from the saved
     * preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.i("onCreate")

        stateHelper = StateHelper(requireContext())
        itineraryController = ItineraryCloudGateway()
        placesGeocodingGateway = PlacesGeocodingGateway(requireContext())
        itineraryHistoryFileGateway = ItineraryHistoryFileGateway(requireContext())
        eventSuggestionsRepository = EventSuggestionsRepository()

        // A fallback of 0 means planning mode unless list mode was stored earlier.
        itineraryViewMode = stateHelper.getItinerariesViewMode(0)
        mapPadding = resources.getDimensionPixelSize(R.dimen.mapItineraryPadding)

        if (savedInstanceState != null) {
            itineraryRequest =
                savedInstanceState.getParcelable(ITINERARY_REQUESTS) ?: ItineraryRequest()
            itineraries =
                savedInstanceState.getParcelableArrayList(ITINERARIES) ?: ArrayList()
        } else {
            itineraryRequest.transitModes = PrefUtils.getItineraryTransitModes(requireContext())
            itineraryRequest.optimizeType = PrefUtils.getItineraryOptimizeType(requireContext())
        }

        loadMapBounds()

        FirebaseEvents.logContentView("ItineraryView")
    }

    /**
     * Runs the package-level loadMapBounds; on success it stores the bounds and replays
     * lastLocation, so a fix that arrived before the bounds were known is still applied.
     */
    private fun loadMapBounds() {
        Timber.d("loadMapBounds")
        execute(
            {
                // Qualified with the package so it calls the top-level function; the bare name
                // would call this member and recurse.
                net.garvotia.itineraries.ui.loadMapBounds()
            },
            onSuccess = { mapBounds ->
                this.mapBounds = mapBounds
                Timber.d("loadMapBounds $mapBounds")
                lastLocation?.let(::onLocationChanged)
            }
        )
    }

    /**
     * Binds views, builds both adapters and fills the form from itineraryRequest, which may have
     * been restored in onCreate, then chooses the starting state.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Timber.i("onCreateView")
        val view = inflater.inflate(R.layout.fragment_itineraries, container, false)

        recyclerView = view.findViewById(android.R.id.list)
        contentView = view.findViewById(android.R.id.content)
        loadingView = view.findViewById(android.R.id.progress)
        errorView = view.findViewById(R.id.errorView)

        planningView = view.findViewById(R.id.planningView)
        planningScrollView = view.findViewById(R.id.planningScrollView)

        itineraryUserView = view.findViewById(R.id.itineraryUser)
        itineraryUserView.setOnClickListener { AboutDialogFragment().show(childFragmentManager, "AboutDialogFragment") }

        itinerariesAdapter = ItinerariesAdapter(requireActivity(), this)
        itinerariesDividerItemDecoration = DividerItemDecoration(requireContext(), R.drawable.list_divider)
        historyAdapter = ItinerariesHistoryAdapter(requireContext(), this)
        historyDividerItemDecoration = DividerItemDecoration(requireContext(), headerableAdapter = historyAdapter)

        recyclerView.itemAnimator = null

        // Retry reruns the current itineraryRequest as it stands.
        errorView.setRetryCallback { triggerItineraryRequest() }
        planningScrollView.addOnScrollToListener(planningView)
        planningView.setOnItineraryItemClickListener(this)

        itineraryFormController = ItineraryFormController(requireActivity(), view, this)
        itineraryFormController.updateStart(itineraryRequest.from)
        itineraryFormController.updateEnd(itineraryRequest.to)
        itineraryFormController.setOptimizeType(itineraryRequest.optimizeType)
        itineraryFormController.setTransitModes(itineraryRequest.transitModes)
        itineraryFormController.setBannedRoutes(itineraryRequest.bannedRoutes)
        itineraryFormController.setViewMode(
            if (itineraryViewMode == VIEW_MODE_LIST) ItineraryFormController.ViewMode.LIST else ItineraryFormController.ViewMode.PLANNING)
        // Pushes the request's time settings into the form, so a restored time shows right away.
        onDateTimeChange()

        // A fresh screen starts in search mode; after recreation with saved results,
        // loadSavedItinerary rebinds them instead.
        if (savedInstanceState == null) switchToSearchMode()
        if (itineraries.isNotEmpty()) loadSavedItinerary()

        val activity = requireActivity()
        // Bound to viewLifecycleOwner, so the callback is removed with this view.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedListener)

        // The extra is removed before opening the picker, so a later recreation of the view does
        // not open the end-address picker again.
        if (savedInstanceState == null && activity.intent.hasExtra(EXTRA_PICK_ADDRESS)) {
            activity.intent.removeExtra(EXTRA_PICK_ADDRESS)
            startActivityForResult(Intent(requireActivity(), PlaceFinderActivity::class.java), REQUEST_END_ADDRESS)
        }

        return view
    }

    /**
     * Once the map exists, onStartUpdate(false) and onEndUpdate(false) create markers for places
     * chosen before the map was ready, without firing a request, and the camera is framed when
     * both ends have coordinates.
     */
    override fun onMapControllerReady() {
        mapController.getMapAsync { googleMap ->
            this.googleMap = googleMap
            googleMap.setOnMarkerDragListener(this)

            onStartUpdate(false)
            onEndUpdate(false)
            if (itineraryRequest.from.hasLocation() && itineraryRequest.to.hasLocation()) {
                centerCameraToMarkersBound()
            }
        }
    }

    /**
     * Only in search mode: a past time is moved to now and the history list is reloaded with its
     * loading indicator.
     */
    override fun onResume() {
        super.onResume()
        Timber.i("onResume")
        if (viewState == ViewState.SEARCH) {
            resetTime()
            loadHistory()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Timber.i("onHiddenChanged hidden=$hidden")
        if (hidden) {
            onBackPressedListener.isEnabled = false
        } else {
            // On reappearing, back is enabled only while loading or showing results.
            onBackPressedListener.isEnabled = viewState != ViewState.SEARCH
            if (viewState == ViewState.SEARCH) {
                resetTime()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ITINERARY_REQUESTS, itineraryRequest)
        outState.putParcelableArrayList(ITINERARIES, itineraries)
    }

    /**
     * The view mode is persisted here; markers belong to the destroyed view's map, so they are
     * dropped.
     */
    override fun onDestroyView() {
        stateHelper.setItinerariesViewMode(itineraryViewMode)

        startMarker = null
        endMarker = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d(String.format("onActivityResult %d %d %s", requestCode, resultCode, data))

        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers or dialogs and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return

        when (requestCode) {
            REQUEST_TIME_SETTINGS -> onTimeResult(data)
            // REQUEST_ITINERARY_SETTINGS is shared by the mode, optimization and ban routes
            // dialogs; all three go through onSettingsResult.
            REQUEST_ITINERARY_SETTINGS -> onSettingsResult(data)
            REQUEST_START_ADDRESS,
            REQUEST_END_ADDRESS -> onAddressResult(requestCode, data)
        }
    }

    /**
     * Edits the chosen end in place; address falls back to the place name when empty, and a
     * "current location" place gets no coordinates so onLocationChanged or bindCurrentLocation
     * supply them later.
     */
    private fun onAddressResult(requestCode: Int, data: Intent) {
        val place = PlaceFinderActivity.getPlace(data) ?: return

        val latLng = if (requestCode == REQUEST_START_ADDRESS) {
            itineraryRequest.from
        } else {
            itineraryRequest.to
        }

        val address = if (TextUtils.isEmpty(place.address)) place.name else place.address

        with(latLng) {
            isCurrentLocation = place.isCurrentLocation
            this.address = address
            label = place.name
            this.latLng = if (place.isCurrentLocation) null else LatLng(place.latitude, place.longitude)
            // isBookmarkable is true only when isFavorite equals false.
            isBookmarkable = place.isFavorite == false
        }

        // Default updateIfReady is true, so choosing the second end starts the request.
        if (requestCode == REQUEST_START_ADDRESS) {
            onStartUpdate()
        } else {
            onEndUpdate()
        }
    }

    private fun onTimeResult(data: Intent) {
        Timber.d("onTimeResult $data")
        // The dialog returns a whole new request that replaces the current one.
        itineraryRequest = ItineraryTimeDialogFragment.getItineraryRequest(data)
        onDateTimeChange()
        if (itineraryRequest.isReady) triggerItineraryRequest()
    }

    private fun onDateTimeChange() {
        Timber.d("onDateTimeChange")
        itineraryFormController.setTime(
            itineraryRequest.time,
            itineraryRequest.isLastTrip,
            itineraryRequest.isArriveBy,
            itineraryRequest.isNow
        )
    }

    /**
     * Replaces the request, syncs the form, reruns it if ready, and then stores optimize type and
     * transit modes as defaults for the next fresh onCreate; banned routes are not stored.
     */
    private fun onSettingsResult(data: Intent) {
        Timber.d("onSettingsResult $data")

        itineraryRequest = ItineraryModeDialogFragment.getItineraryRequest(data)
        itineraryFormController.setOptimizeType(itineraryRequest.optimizeType)
        itineraryFormController.setTransitModes(itineraryRequest.transitModes)
        itineraryFormController.setBannedRoutes(itineraryRequest.bannedRoutes)

        if (itineraryRequest.isReady) {
            triggerItineraryRequest()
        }

        PrefUtils.setItineraryOptimizeType(requireContext(), itineraryRequest.optimizeType)
        PrefUtils.setItineraryTransitModes(requireContext(), itineraryRequest.transitModes)
    }

    /**
     * Outside RESULT only the mode is recorded; switchToResultMode applies it when results appear.
     */
    private fun switchToListMode() {
        Timber.d("switchToListMode")

        itineraryViewMode = VIEW_MODE_LIST
        requireActivity().invalidateOptionsMenu()
        if (viewState == ViewState.RESULT) {
            recyclerView.visibility = View.VISIBLE
            planningScrollView.visibility = View.GONE
        }
    }

    private fun switchToPlanningMode() {
        Timber.d("switchToPlanningMode")

        itineraryViewMode = VIEW_MODE_PLANNING
        requireActivity().invalidateOptionsMenu()
        if (viewState == ViewState.RESULT) {
            recyclerView.visibility = View.GONE
            planningScrollView.visibility = View.VISIBLE
        }
    }

    /**
     * A tap fills the start while it has no location; after that every tap replaces the end.
     */
    override fun onMapClick(latLng: LatLng) {
        super.onMapClick(latLng)
        if (!itineraryRequest.from.hasLocation()) {
            loadStartAddress(latLng)
        } else {
            loadEndAddress(latLng)
        }
    }

    override fun onMarkerDragEnd(marker: Marker) {
        super.onMarkerDragEnd(marker)
        val position = marker.position
        // Any marker other than startMarker is treated as the end marker.
        if (startMarker == marker) {
            loadStartAddress(position)
        } else {
            loadEndAddress(position)
        }
    }

    /**
     * Sends every fix to the channel, then updates the form only once bounds are known, the fix is
     * new or the start lacks coordinates, and it falls inside the bounds.
     */
    override fun onLocationChanged(location: Location) {
        val mapBounds = this.mapBounds
        val lastLocation = this.lastLocation

        Timber.d("onLocationChanged $location $mapBounds (was :$lastLocation)")

        // Computed before lastLocation is overwritten; otherwise the comparison would always be
        // equal.
        val locationChanged = !locationEquals(this.lastLocation, location)
        this.lastLocation = location

        lastLocationChannel.trySendBlocking(location)

        if (mapBounds == null) {
            return
        }

        // Example: a repeated fix at the same coordinates while from already has coordinates
        // changes nothing; the same fix with an empty start still fills it.
        if (!locationChanged && itineraryRequest.from.latLng != null) {
            Timber.v("Same location as before")
            // Do nothing, user location wasn't moved
        } else {
            val latLng = LatLng(location.latitude, location.longitude)
            // Fixes outside the bounds move no marker and fill no end.
            if (!mapBounds.contains(latLng)) {
                return
            }

            if (itineraryRequest.from.isCurrentLocation) {
                itineraryRequest.from.latLng = latLng
                // Passing viewState == SEARCH lets a location update start a request only from the
                // search form, never while loading or showing results.
                onStartUpdate(viewState == ViewState.SEARCH)
            }
            if (itineraryRequest.to.isCurrentLocation) {
                itineraryRequest.to.latLng = latLng
                onEndUpdate(viewState == ViewState.SEARCH)
            }

            // An empty start defaults to the user's position, labelled as "my location", and the
            // camera centers on it.
            if (!itineraryRequest.from.hasLocation()) {
                with(itineraryRequest.from) {
                    label = getString(R.string.ui_itineraries_myLocation)
                    isCurrentLocation = true
                    this.latLng = latLng
                }
                mapController.centerCamera(location)
                onStartUpdate(viewState == ViewState.SEARCH)
            }
        }
    }

    /**
     * Loads results into both views and resets their scroll; only the view for the current mode is
     * made visible.
     */
    private fun bindItineraries(itineraries: List<Itinerary>) {
        Timber.d("bindItineraries $itineraryViewMode")

        switchToResultMode()

        errorView.visibility = View.GONE

        planningView.setItineraries(itineraries)
        planningScrollView.scrollTo(0, 0)

        itinerariesAdapter.set(itineraries)

        // Posted so the scroll runs after the adapter has taken the new items.
        recyclerView.post {
            recyclerView.scrollToPosition(0)
        }

        if (itineraryViewMode == VIEW_MODE_PLANNING) {
            planningScrollView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Moves to RESULT but shows only the error view with retry; both result views are emptied so
     * old itineraries do not linger.
     */
    private fun bindError(throwable: Throwable) {
        Timber.e(throwable, "bindError ${throwable.message}")
        CrashlyticsUtils.logException(throwable)

        switchToResultMode()

        val errorMessage = ErrorUtils.getPlannerErrorMessage(requireContext(), throwable)

        errorView.setErrorMessage(errorMessage)
        errorView.setRetryVisible(true)

        errorView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        planningScrollView.visibility = View.GONE

        itinerariesAdapter.clear()
        planningView.clear()
    }

    /**
     * Shows the history adapter, cancels any running fetch, clears every end that is not "my
     * location", resets the time and drops the results.
     */
    private fun switchToSearchMode() {
        Timber.d("switchToSearchMode")

        viewState = ViewState.SEARCH

        recyclerView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        // The error view doubles as the empty-history message when there is no history.
        errorView.visibility = if (historyAdapter.isEmpty()) View.VISIBLE else View.GONE
        planningScrollView.visibility = View.GONE
        recyclerView.adapter = historyAdapter
        setItemDecoration(recyclerView, historyDividerItemDecoration)

        itineraryJob?.cancel()

        clearAddresses()
        resetTime()

        itineraries = ArrayList()
        requireActivity().invalidateOptionsMenu()

        onBackPressedListener.isEnabled = false
    }

    private fun resetTime() {
        Timber.d("resetTime")
        // Only a past time is replaced; a future departure or arrival time chosen by the user is
        // kept.
        if (itineraryRequest.time.before(Date())) {
            itineraryRequest.time = Date()
            onDateTimeChange()
        }
    }

    private fun switchToLoadingMode() {
        Timber.d("switchToLoadingMode")

        viewState = ViewState.LOADING

        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        recyclerView.visibility = View.GONE
        planningScrollView.visibility = View.GONE

        onBackPressedListener.isEnabled = true
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Swaps in the results adapter and its divider; visibility follows itineraryViewMode.
     */
    private fun switchToResultMode() {
        Timber.d("switchToResultMode")

        viewState = ViewState.RESULT

        loadingView.visibility = View.GONE
        planningScrollView.visibility = if (itineraryViewMode == VIEW_MODE_PLANNING) View.VISIBLE else View.GONE
        recyclerView.visibility = if (itineraryViewMode == VIEW_MODE_LIST) View.VISIBLE else View.GONE
        recyclerView.adapter = itinerariesAdapter
        setItemDecoration(recyclerView, itinerariesDividerItemDecoration)

        onBackPressedListener.isEnabled = true
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Returns null when the map is not ready; the (0.5, 1) anchor places the icon's bottom centre
     * on the position, and draggable markers feed onMarkerDragEnd.
     */
    private fun createMarker(loc: LatLng, drawableResId: Int): Marker? {
        if (googleMap == null) return null

        val options = MarkerOptions().apply {
            position(loc)
            icon(BitmapDescriptorFactory.fromResource(drawableResId))
            anchor(0.5f, 1f)
            draggable(true)
            flat(false)
        }

        return addMarker(options)
    }

    /**
     * Change le lieu de départ de l'itinéraire.
     *
     * @param startPosition la nouvelle position.
     */
    fun setStartPosition(startPosition: LatLngExt) {
        // The position is used as given with no geocoding, and updateIfReady false means no
        // request starts.
        itineraryRequest.from = startPosition
        onStartUpdate(false)
    }

    /**
     * Change le lieu d'arrivée de l'itinéraire.
     *
     * @param endPosition la nouvelle position.
     */
    fun setEndPosition(endPosition: LatLngExt) {
        itineraryRequest.to = endPosition
        // Three cases: only an address means geocode it to coordinates; only coordinates with no
        // address or label means reverse geocode; anything else is shown as is and may start the
        // request.
        if (!itineraryRequest.to.hasLocation() && itineraryRequest.to.hasAddress()) {
            loadEndAddress(itineraryRequest.to.address!!)
        } else if (!itineraryRequest.to.hasAddress() && !itineraryRequest.to.hasLabel() && itineraryRequest.to.hasLocation()) {
            loadEndAddress(itineraryRequest.to.latLng!!)
        } else {
            onEndUpdate()
        }
    }

    /**
     * Change le lieu d'arrivée de l'itinéraire.
     *
     * @param uri l'URI du lieu.
     */
    fun setEndPosition(uri: Uri) {
        // The raw URI is shown as the label while the package-level setEndPosition resolves it;
        // the result goes to the LatLngExt overload.
        itineraryRequest.to.label = uri.toString()
        onEndUpdate()

        execute(
            {
                // Qualified with the package so it reaches the top-level function, not this
                // member.
                net.garvotia.itineraries.ui.setEndPosition(uri)
            },
            onSuccess = { setEndPosition(it) },
            onError = {
                Timber.e(it, "setLocation ${it.message}")
                CrashlyticsUtils.logException(it)
            }
        )
    }

    /**
     * Order matters: show loading, record history, refresh history content without touching
     * visibility, cancel the previous fetch, then start a new one.
     */
    private fun triggerItineraryRequest() {
        Timber.i("triggerItineraryRequest $itineraryRequest")

        switchToLoadingMode()

        // Captures the request object itself, so a later replacement of itineraryRequest (for
        // example by a dialog result) does not change the running fetch.
        val currentRequest = itineraryRequest
        saveRequestAsItineraryHistory(currentRequest)
        loadHistory(false)

        itineraryJob?.cancel()
        itineraryJob = execute(
            {
                // Suspends until a fix arrives when an end is "my location" without coordinates,
                // then fetches with both ends filled.
                bindCurrentLocation(currentRequest.from)
                bindCurrentLocation(currentRequest.to)
                itineraryController.getItineraries(requireContext(), currentRequest)
            },
            onSuccess = { itineraries ->
                this.itineraries = ArrayList(itineraries)
                bindItineraries(itineraries)
            },
            onError = ::bindError
        )

        // Has effect only when both ends already have coordinates; otherwise the camera stays put.
        centerCameraToMarkersBound()

        FirebaseEvents.logItineraryRequest(
            itineraryRequest.from,
            itineraryRequest.to,
            itineraryRequest.isArriveBy,
            itineraryRequest.isLastTrip,
            itineraryRequest.transitModes,
            itineraryRequest.optimizeType,
            itineraryRequest.bannedRoutes,
            itineraryViewMode == VIEW_MODE_LIST,
        )
    }

    /**
     * Clears coordinates of "my location" ends on the copy() results rather than on the request,
     * so replaying the entry later asks for a fresh fix through bindCurrentLocation.
     */
    private fun saveRequestAsItineraryHistory(request: ItineraryRequest) {
        val from = request.from.copy().apply {
            if (isCurrentLocation) {
                latLng = null
            }
        }

        val to = request.to.copy().apply {
            if (isCurrentLocation) {
                latLng = null
            }
        }

        itineraryHistoryFileGateway.add(ItineraryHistory(from, to))
    }

    /**
     * Returns at once unless the end is "my location" without coordinates; otherwise it receives
     * the newest fix from the channel, consuming it, and stores its coordinates.
     */
    private suspend fun bindCurrentLocation(latLng: LatLngExt) {
        if (!latLng.isCurrentLocation || latLng.latLng != null) {
            return
        }

        Timber.w("Waiting for location ($latLng)…")
        val location = lastLocationChannel.receiveCatching().getOrNull()!!

        latLng.latLng = LatLng(location.latitude, location.longitude)
        Timber.v("Updated location: $latLng")
    }

    private fun centerCameraToMarkersBound() {
        val start = itineraryRequest.from.latLng ?: return
        val end = itineraryRequest.to.latLng ?: return
        val bounds = createBounds(start, end)
        mapController.animateCamera(bounds, mapPadding)
    }

    /**
     * Goes through loading mode first so the back callback and menu are set before the saved
     * results are bound.
     */
    private fun loadSavedItinerary() {
        Timber.d("loadSavedItinerary")

        switchToLoadingMode()
        bindItineraries(itineraries)
    }

    /**
     * The box spans both points whatever their order, so start and end can be swapped freely.
     */
    private fun createBounds(p1: LatLng, p2: LatLng): LatLngBounds {
        return LatLngBounds.Builder()
            .include(p1)
            .include(p2)
            .build()
    }

    /**
     * Uses only the first geocoder result; returns null when there is none.
     */
    private fun loadAddress(latLng: LatLng): String? {
        return placesGeocodingGateway.getAddresses(latLng)
            .firstOrNull()
            ?.let(FormatUtils::formatFullAddress)
    }

    private fun loadLocation(address: String): LatLng? {
        return placesGeocodingGateway.getLocation(address)
    }

    /**
     * Sets the coordinates at once and moves the marker without a request, then reverse geocodes;
     * on success the label becomes the address and onAddressUpdate(true) may start the request, on
     * failure the label shows an unknown-address text and onError drops the marker.
     */
    private fun loadAddress(
        latLng: LatLng,
        addressTo: LatLngExt,
        onNext: (LatLngExt) -> Unit,
        onError: () -> Unit,
    ) {
        Timber.d("loadAddress $latLng")

        addressTo.apply {
            this.latLng = latLng
            // Exact equality, so only a point identical to the last fix counts as the user's
            // position; a dragged marker almost never does.
            this.isCurrentLocation = locationEquals(lastLocation, latLng)

            label = if (isCurrentLocation) {
                getString(R.string.ui_itineraries_myLocation)
            } else {
                null
            }
        }

        onAddressUpdate(addressTo, false)
        execute(
            { loadAddress(latLng) },
            onSuccess = {
                addressTo.apply {
                    // A null address still yields a readable label, but isBookmarkable stays
                    // false.
                    label = it ?: getString(R.string.ui_itineraries_error_addressUnknown)
                    address = it
                    isBookmarkable = it != null
                }
                onNext(addressTo)
                onAddressUpdate(addressTo, true)
            },
            onError = { error ->
                Timber.e(error, "loadAddress ${error.message}")
                addressTo.apply {
                    label = getString(R.string.ui_itineraries_error_addressUnknown)
                    address = null
                    isBookmarkable = false
                }
                onNext(addressTo)
                onError()
            },
        )
    }

    /**
     * Identity (===) rather than equality, since from and to can hold equal values; any object
     * other than the current from is treated as the end.
     */
    private fun onAddressUpdate(addressTo: LatLngExt, updateIfReady: Boolean) {
        if (addressTo === itineraryRequest.from) {
            onStartUpdate(updateIfReady)
        } else {
            onEndUpdate(updateIfReady)
        }
    }

    private fun loadStartAddress(latLng: LatLng) {
        Timber.d("loadStartAddress $latLng")
        // from is read when the call starts, so the callbacks keep editing that object even if
        // from is later replaced.
        with(itineraryRequest) {
            loadAddress(
                latLng,
                from,
                onNext = itineraryFormController::updateStart,
                onError = {
                    startMarker?.remove()
                    startMarker = null
                }
            )
        }
    }

    private fun loadEndAddress(latLng: LatLng) {
        Timber.d("loadEndAddress $latLng")

        with(itineraryRequest) {
            loadAddress(
                latLng,
                to,
                onNext = itineraryFormController::updateEnd,
                onError = {
                    endMarker?.remove()
                    endMarker = null
                }
            )
        }
    }

    /**
     * "My location" ends survive; the others become empty LatLngExt objects with their markers
     * removed, and no request is started.
     */
    private fun clearAddresses() {
        Timber.d("clearAddresses")

        if (!itineraryRequest.from.isCurrentLocation) {
            itineraryRequest.from = LatLngExt()
            onStartUpdate(false)
        }

        if (!itineraryRequest.to.isCurrentLocation) {
            itineraryRequest.to = LatLngExt()
            onEndUpdate(false)
        }
    }

    /**
     * The typed text stands in as label and address while geocoding; on success the coordinates
     * are set and onEndUpdate may start the request.
     */
    private fun loadEndAddress(address: String) {
        Timber.d("loadEndAddress $address")

        with(itineraryRequest.to) {
            label = address
            this.address = address
            latLng = null
            isCurrentLocation = false
        }

        onEndUpdate()

        execute(
            { loadLocation(address) },
            onSuccess = { latLng ->
                Timber.v("loadEndAddress onNext : $latLng")
                itineraryRequest.to.latLng = latLng
                itineraryFormController.updateEnd(itineraryRequest.to)
                onEndUpdate()
            },
            onError = { throwable ->
                Timber.e(throwable, "loadEndAddress ${throwable.message}")
                itineraryRequest.to.run {
                    // On failure only the label and flags change; the form is not refreshed here.
                    label = getString(R.string.ui_itineraries_error_addressUnknown)
                    this.address = null
                    isBookmarkable = false
                }
            }
        )
    }

    /**
     * With updateVisibility false only the adapter content changes, as used while a request is
     * loading, so the spinner and error view are left alone.
     */
    @Suppress("NAME_SHADOWING")
    private fun loadHistory(updateVisibility: Boolean = true) {
        Timber.d("loadHistory")

        if (updateVisibility) {
            loadingView.visibility = View.VISIBLE
            errorView.visibility = View.GONE
        }

        execute(
            {
                val history = itineraryHistoryFileGateway.get()
                val equipments = equipmentsDatabaseGateway.getEquipments(Equipment.Type.TYPE_PLACE)

                // union yields a set, so a place present both as a suggestion and an equipment
                // appears once.
                history to (eventSuggestionsRepository.getOngoingSuggestions(requireContext()) union equipments)
            },
            onSuccess = { (result, places) ->
                with(historyAdapter) {
                    set(result)
                    setPlaces(places)
                }

                if (updateVisibility) {
                    // The empty message shows only when both history and places are empty, and
                    // retry is hidden since there is nothing to retry.
                    if (result.isEmpty() && places.isEmpty()) {
                        errorView.setRetryVisible(false)
                        errorView.visibility = View.VISIBLE
                    } else {
                        errorView.visibility = View.GONE
                    }
                }
            },
            onError = {
                CrashlyticsUtils.logException(it)
                historyAdapter.clear()
            },
            onCompleted = {
                if (updateVisibility) {
                    loadingView.visibility = View.GONE
                }
            },
        )
    }

    /**
     * The form always updates; a start with coordinates or marked "my location" keeps or gets a
     * marker, otherwise the marker is removed.
     */
    private fun onStartUpdate(updateIfReady: Boolean = true) {
        Timber.d("onStartUpdate ${itineraryRequest.from}")
        with(itineraryRequest) {
            val details = from
            itineraryFormController.updateStart(details)
            startMarker = if (details.hasLocation() || details.isCurrentLocation) {
                onPlaceUpdate(details, startMarker, R.drawable.ic_marker_start_48dp, updateIfReady)
            } else {
                startMarker?.remove()
                null
            }
        }
    }

    private fun onEndUpdate(updateIfReady: Boolean = true) {
        Timber.d("onEndUpdate ${itineraryRequest.to}")
        with(itineraryRequest) {
            val details = to
            itineraryFormController.updateEnd(details)
            endMarker = if (details.hasLocation() || details.isCurrentLocation) {
                onPlaceUpdate(details, endMarker, R.drawable.ic_marker_end_48dp, updateIfReady)
            } else {
                endMarker?.remove()
                null
            }
        }
    }

    /**
     * Creates or moves a marker only with Play Services and known coordinates, so a "my location"
     * end still waiting for a fix keeps its old marker; the request check runs either way.
     */
    private fun onPlaceUpdate(details: LatLngExt, marker: Marker?, drawableRes: Int, updateIfReady: Boolean): Marker? {
        var updatedMarker = marker

        if (hasPlayServices()) {
            if (details.hasLocation() && details.latLng != null) {
                if (updatedMarker == null) {
                    updatedMarker = createMarker(details.latLng!!, drawableRes)
                } else {
                    animateMarkerPosition(updatedMarker, details.latLng)
                }
            }
        }

        // updateIfReady lets callers such as restore, clear and map setup refresh visuals without
        // starting a fetch.
        if (updateIfReady && itineraryRequest.isReady) {
            triggerItineraryRequest()
        }

        return updatedMarker
    }

    /**
     * Action sur le bouton "Sélectionner une adresse"
     */
    override fun onRequestAddress(view: View) {
        // Only the start and end form fields open the picker; other views are ignored.
        val requestCode = when (view.id) {
            R.id.itineraryFormStart -> REQUEST_START_ADDRESS
            R.id.itineraryFormEnd -> REQUEST_END_ADDRESS
            else -> return
        }

        // The "my location" choice is offered only when neither end already uses it.
        val hasMyLocationPlaceholder = !itineraryRequest.from.isCurrentLocation &&
            !itineraryRequest.to.isCurrentLocation

        val intent = PlaceFinderActivity.create(
            requireContext(),
            false,
            hasMyLocationPlaceholder,
        )
        startActivityForResult(intent, requestCode)
    }

    /**
     * Swaps the end objects; if both markers exist they keep their roles and animate to the
     * swapped positions, and if only one exists it changes role and icon.
     */
    override fun onSwitchAddresses() {
        Timber.d("onSwitchAddresses")

        val startAddress = itineraryRequest.from
        itineraryRequest.from = itineraryRequest.to
        itineraryRequest.to = startAddress

        if (hasPlayServices()) {
            val start = startMarker
            val end = endMarker

            // Example: start at A with a marker and no end; after the swap from is empty and to is
            // A, so the marker becomes endMarker with the end icon and stays at A.
            if (end == null && start != null) {
                endMarker = start
                start.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end_24dp))
                startMarker = null
            } else if (start == null && end != null) {
                startMarker = end
                end.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start_24dp))
                endMarker = null
            }
        }

        animateMarkerPosition(startMarker, itineraryRequest.from.latLng)
        animateMarkerPosition(endMarker, itineraryRequest.to.latLng)

        // Requires coordinates on both ends, unlike other paths that check isReady.
        if (itineraryRequest.from.hasLocation() && itineraryRequest.to.hasLocation()) {
            triggerItineraryRequest()
        }
    }

    /**
     * Action sur le bouton "Modes de transport"
     */
    override fun onModeSettingsClick(view: View) {
        Timber.d("onSettingsClick")
        val dialogFragment = ItineraryModeDialogFragment.create(itineraryRequest)
        // The result returns through onActivityResult via the target fragment.
        dialogFragment.setTargetFragment(this, REQUEST_ITINERARY_SETTINGS)
        dialogFragment.show(requireFragmentManager(), "ItineraryModeDialogFragment")
    }

    /**
     * Action sur le bouton "Modes d'optimisation"
     */
    override fun onOptimizationModeClick(view: View) {
        Timber.d("onOptimizationModeClick")
        val dialogFragment = ItineraryOptimizationDialogFragment.create(itineraryRequest)
        dialogFragment.setTargetFragment(this, REQUEST_ITINERARY_SETTINGS)
        dialogFragment.show(requireFragmentManager(), "ItineraryOptimizationDialogFragment")
    }

    /**
     * Action sur le bouton "Exclure des lignes"
     */
    override fun onBanRoutesClick(view: View) {
        Timber.d("onBanRoutesClick")
        // Receives the current results so routes from them can be offered for exclusion.
        val dialogFragment = ItineraryBanRoutesDialogFragment.create(itineraryRequest, itineraries)
        dialogFragment.setTargetFragment(this, REQUEST_ITINERARY_SETTINGS)
        dialogFragment.show(requireFragmentManager(), "ItineraryBanRoutesDialogFragment")
    }

    override fun onBanRoutesClearClick(view: View) {
        Timber.d("onBanRoutesClearClick")
        // Cleared in place on the request, then the form is given an empty set.
        itineraryRequest.bannedRoutes.clear()
        itineraryFormController.setBannedRoutes(emptySet())
        if (itineraryRequest.isReady) {
            triggerItineraryRequest()
        }
    }

    override fun onViewModeChanged(viewMode: ItineraryFormController.ViewMode) {
        when (viewMode) {
            ItineraryFormController.ViewMode.LIST -> switchToListMode()
            ItineraryFormController.ViewMode.PLANNING -> switchToPlanningMode()
            else -> Unit
        }
    }

    /**
     * Action sur le bouton "Paramètres de date/heure"
     */
    override fun onDateTimeClick(view: View) {
        Timber.d("onDateTimeClick")
        val dialogFragment = ItineraryTimeDialogFragment.create(itineraryRequest)
        dialogFragment.setTargetFragment(this, REQUEST_TIME_SETTINGS)
        dialogFragment.show(requireFragmentManager(), "ItineraryTimeDialogFragment")
    }

    private fun hasPlayServices(): Boolean {
        // Returns false when detached, so marker code is skipped.
        if (activity == null) return false

        val availability = GoogleApiAvailability.getInstance()
        val resultCode = availability.isGooglePlayServicesAvailable(requireContext())
        return resultCode == ConnectionResult.SUCCESS
    }

    override fun onItineraryItemClick(itinerary: Itinerary) {
        val intent = ItineraryDetailsActivity.createIntent(requireContext(), itinerary)
        startActivity(intent)
    }

    override fun onItineraryHistoryItemClick(itineraryHistory: ItineraryHistory) {
        // The request now holds the history entry's own objects, so later in-place edits change
        // those objects; the request is started without checking isReady.
        itineraryRequest.from = itineraryHistory.from
        itineraryRequest.to = itineraryHistory.to

        onStartUpdate(false)
        onEndUpdate(false)
        triggerItineraryRequest()
    }

    override fun onItineraryHistoryItemLongClick(view: View, itineraryHistory: ItineraryHistory): Boolean {
        // Any item of the popup menu deletes the entry and reloads the history.
        with(PopupMenu(view.context, view, Gravity.END)) {
            menuInflater.inflate(R.menu.activity_history_delete, menu)
            setOnMenuItemClickListener {
                removeFromHistory(itineraryHistory)
                true
            }
            show()
        }
        return true
    }

    override fun onItineraryPlaceClick(equipment: Equipment) {
        // The end becomes the equipment's place; onEndUpdate(true) starts the request if the start
        // is also ready.
        val to = itineraryRequest.to

        with(to) {
            label = equipment.name
            address = equipment.address
            latLng = LatLng(equipment.latitude, equipment.longitude)
            isCurrentLocation = false
            isBookmarkable = false
        }
        onEndUpdate(true)
    }

    @Suppress("NAME_SHADOWING")
    private fun removeFromHistory(itineraryHistory: ItineraryHistory) {
        itineraryHistoryFileGateway.remove(itineraryHistory)
        loadHistory()
    }

    /**
     * Removing old decorations first keeps dividers from stacking when the list swaps between
     * history and results.
     */
    private fun setItemDecoration(view: RecyclerView, itemDecoration: RecyclerView.ItemDecoration) {
        removeItemDecorations(view)
        view.addItemDecoration(itemDecoration)
    }

    private fun removeItemDecorations(view: RecyclerView) {
        for (i in 0 until view.itemDecorationCount) {
            view.removeItemDecorationAt(i)
        }
    }

    companion object {

        /**
         * Bundle and Intent keys scoped by the class name.
         */
        private const val ITINERARY_REQUESTS = "ItinerariesFragment.ITINERARY_REQUESTS"
        private const val ITINERARIES = "ItinerariesFragment.ITINERARIES"
        private const val EXTRA_PICK_ADDRESS = "ItinerariesFragment.PICK_ADDRESS"

        /**
         * Tell onActivityResult which picker or dialog answered; 4 is shared by three dialogs.
         */
        private const val REQUEST_START_ADDRESS = 1
        private const val REQUEST_END_ADDRESS = 2
        private const val REQUEST_TIME_SETTINGS = 3
        private const val REQUEST_ITINERARY_SETTINGS = 4

        /**
         * 0 is also the fallback read in onCreate, so planning is the default.
         */
        private const val VIEW_MODE_PLANNING = 0
        private const val VIEW_MODE_LIST = 1

        /**
         * True only when both are non-null with identical latitude and longitude; two nulls give
         * false.
         */
        private fun locationEquals(
            location: Location?,
            location2: Location?
        ): Boolean {
            return (location != null || location2 != null) &&
                location != null && location2 != null &&
                location.latitude == location2.latitude &&
                location.longitude == location2.longitude
        }

        /**
         * Same rule as above, comparing a Location with a LatLng.
         */
        private fun locationEquals(
            location: Location?,
            latLng: LatLng?
        ): Boolean {
            return (location != null || latLng != null) &&
                location != null && latLng != null &&
                location.latitude == latLng.latitude &&
                location.longitude == latLng.longitude
        }

        /**
         * Does nothing when either argument is null; otherwise uses the imported marker extension.
         */
        private fun animateMarkerPosition(
            marker: Marker?,
            latLng: LatLng?
        ) {
            if (marker != null && latLng != null) {
                marker.animateMarkerPosition(latLng)
            }
        }
    }
}
