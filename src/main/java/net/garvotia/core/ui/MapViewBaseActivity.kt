/*
 * Hosts a Google MapView beside a sheet view and keeps the map's padding, marker and camera in
 * step with that sheet. onCreate finds the views and attaches a BottomSheetBehavior only when the
 * sheet sits in a CoordinatorLayout. onPostCreate then gets the MapView, wraps it in a
 * MapController and asks for the map asynchronously. The single marker and the camera target are
 * stored so they can be applied once the map is ready. Sheet slides adjust the bottom padding and
 * re-center the camera after a short debounce. Activity lifecycle events are forwarded to the
 * MapView.
 */
package net.garvotia.core.ui

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewStub
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.garvotia.R
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.doOnPreDrawWhenMeasured
import net.garvotia.core.domain.isTablet
import timber.log.Timber
import kotlin.math.roundToInt

abstract class MapViewBaseActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapClickListener {

    /**
     * Null when the layout has no view with the fab id.
     */
    protected var floatingActionButton: FloatingActionButton? = null
        private set

    private lateinit var mapView: MapView
    protected lateinit var mapController: MapController
        private set

    /**
     * Assigned in onCreate and read later by the pre-draw padding logic and setBottomSheetTint.
     */
    internal lateinit var bottomSheet: View
        private set
    private lateinit var progressBar: ProgressBar
    /**
     * Stays null unless the sheet's parent is a CoordinatorLayout, so every use goes through a
     * null check.
     */
    internal var bottomSheetBehavior: BottomSheetBehavior<*>? = null
        private set
    private var appBarLayout: AppBarLayout? = null
    private var toolbar: MaterialToolbar? = null

    /**
     * Kept so a marker requested before the map is ready can be added from onMapReady.
     */
    private var markerOptions: MarkerOptions? = null
    /**
     * Non-null means the marker is on the map, and addMarker will not add another until
     * removeMarker clears this.
     */
    private var marker: Marker? = null
    /**
     * The camera target. The centerTo overloads keep only one of these two, but addMarker sets the
     * position without clearing the bounds; when both are set, center applies the position and
     * then the bounds.
     */
    private var centerPosition: LatLng? = null
    private var centerBounds: LatLngBounds? = null
    /**
     * Lets onSlide skip callbacks whose offset has not changed.
     */
    private var lastBottomSheetSlidePosition: Float = 0F
    /**
     * Pixel padding kept around bounds when fitting the camera to them.
     */
    private var mapPadding: Int = 0

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Inflate the map from its stub when the layout provides one
        mapView = findViewById<ViewStub>(R.id.mapViewStub)?.let { it.inflate() as MapView } ?: run {
            // Used when the layout holds the MapView directly instead of a stub.
            findViewById(R.id.mapView)
        }
        // MapView needs onCreate before any other lifecycle call.
        mapView.onCreate(savedInstanceState)
        // The activity's onStart has already run by now, so the first start is forwarded here.
        mapView.onStart()

        // Runs just before a draw, so measured sizes are known; a pass in which the map has no
        // height yet leaves padding alone and awaits the next one.
        mapView.doOnPreDrawWhenMeasured({ mapView.height > 0 }) {
            // Portrait phone: the sheet is made two-thirds of the map height (a 1200 px map gives
            // 800 px), and the bottom padding matches the full sheet when expanded, otherwise the
            // peek height.
            if (!isLandscape() && !isTablet()) {
                val mapHeight = (mapView.measuredHeight / 1.5F).roundToInt()
                bottomSheet.layoutParams.height = mapHeight
                bottomSheetBehavior?.let {
                    if (it.state == BottomSheetBehavior.STATE_EXPANDED) {
                        mapController.mapPaddingBottom = mapHeight
                    } else {
                        mapController.mapPaddingBottom = it.peekHeight
                    }
                }
            } else {
                // Otherwise the sheet acts as a side panel, so the map is padded at its start edge
                // by the panel's width.
                val drawerWidth = bottomSheet.measuredWidth
                mapController.mapPaddingStart = drawerWidth
            }
        }

        // The pre-draw callback above reads mapController only when a draw happens, which is after
        // this assignment.
        mapController = MapController(mapView)
        mapController.getMapAsync(this)

        // Insets are passed to the controller and returned unchanged.
        mapView.setOnApplyWindowInsetsListener { _, insets ->
            mapController.onApplyWindowInsets(insets)
            insets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must supply every id looked up below and in onPostCreate.
        setContentView(R.layout.activity_base_map_view)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        mapPadding = resources.getDimensionPixelOffset(R.dimen.map_padding_large)

        appBarLayout = findViewById(R.id.appBarLayout)
        toolbar = findViewById(R.id.toolbar)
        floatingActionButton = findViewById(R.id.fab)

        bottomSheet = findViewById(R.id.bottomSheet)
        // BottomSheetBehavior.from needs a CoordinatorLayout child, so other layouts leave the
        // behavior null. The sheet starts expanded.
        if (bottomSheet.parent is CoordinatorLayout) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior?.setBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        progressBar = findViewById(android.R.id.progress)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The my-location layer is turned on only when location permission has been granted.
        if (PermissionUtils.checkLocationPermission(this)) {
            googleMap.isMyLocationEnabled = true
        }

        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnMapClickListener(this)

        val uiSettings = googleMap.uiSettings
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isIndoorLevelPickerEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.isMapToolbarEnabled = false
        uiSettings.isCompassEnabled = false

        // Adds a marker that setMarker stored before the map was ready.
        addMarker()
    }

    /**
     * Subclasses override to react to taps on empty map.
     */
    override fun onMapClick(latLng: LatLng) = Unit

    /**
     * Returning false leaves the map's default marker-tap behaviour in place.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    /**
     * The navigation bar is tinted only on API 27 and later, and the app bar only in tablet or
     * landscape layouts.
     */
    protected fun setBottomSheetTint(@ColorInt color: Int) {
        bottomSheet.backgroundTintList = ColorStateList.valueOf(color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.navigationBarColor = color
        }
        if (isTablet() || isLandscape()) {
            appBarLayout?.setBackgroundColor(color)
        }
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {}

        // Bottom padding blends the peek height into the full sheet height as the offset goes from
        // 0 to 1. For example, an 800 px sheet with a 200 px peek at offset 0.5 gives 400 + 100 =
        // 500 px. Each slide cancels the pending re-center and reschedules it 150 ms later, so the
        // camera re-centers once sliding pauses.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            val bottomSheetBehavior = bottomSheetBehavior ?: return

            if (slideOffset != lastBottomSheetSlidePosition) {
                lastBottomSheetSlidePosition = slideOffset
                val expandedPadding = bottomSheet.measuredHeight * slideOffset
                val collapsedPadding = bottomSheetBehavior.peekHeight * (1 - slideOffset)
                mapController.mapPaddingBottom = (expandedPadding + collapsedPadding).toInt()
                centerBoundHandler.removeCallbacks(centerBoundRunnable)
                centerBoundHandler.postDelayed(centerBoundRunnable, 150)
            }
        }
    }

    /**
     * If a marker is already shown, the new options take effect only after removeMarker and a
     * later addMarker call.
     */
    protected fun setMarker(markerOptions: MarkerOptions) {
        this.markerOptions = markerOptions
        addMarker()
    }

    private fun addMarker() {
        // Requires a ready map, stored options and no existing marker.
        if (mapController.isMapReady() && markerOptions != null && marker == null) {
            marker = mapController.addMarker(markerOptions!!)
            centerPosition = marker?.position
            center(withAnimation = false)
        }
    }

    /**
     * Keeps markerOptions and the camera target, so the map stays centered on the old position.
     */
    protected fun removeMarker() {
        marker?.remove()
        marker = null
    }

    /**
     * Setting one kind of target clears the other so center applies only this one.
     */
    protected fun centerTo(bounds: LatLngBounds, animate: Boolean = true) {
        centerBounds = bounds
        centerPosition = null
        center()
    }

    protected fun centerTo(position: LatLng, animate: Boolean = true) {
        centerPosition = position
        centerBounds = null
        center()
    }

    protected fun centerTo(marker: Marker, animate: Boolean = true) {
        centerPosition = marker.position
        centerBounds = null
        center()
    }

    /**
     * The main looper makes the debounced center run on the UI thread.
     */
    private val centerBoundHandler = Handler(Looper.getMainLooper())
    private val centerBoundRunnable = Runnable { center() }

    private var isFirstAnimation = true
    
    /**
     * Returns before touching isFirstAnimation when the map isn't ready. This makes the first call
     * that reaches a ready map move the camera instantly, and every later call animate.
     */
    protected open fun center(mapController: MapController = this.mapController, withAnimation: Boolean = true) {
        if (!mapController.isMapReady()) {
            return
        }
        val animate = !isFirstAnimation
        isFirstAnimation = false
        Timber.d("center $centerPosition $centerBounds $animate")

        centerPosition?.let {
            centerTo(it, mapController, animate)
        }
        centerBounds?.let {
            centerTo(it, mapController, animate)
        }
    }

    /**
     * Points are shown at a fixed zoom of 16.
     */
    private fun centerTo(latLng: LatLng, mapController: MapController, animate: Boolean) {
        Timber.v("centerTo $centerPosition $animate")
        if (animate) {
            mapController.animateCamera(latLng, 16f, null)
        } else {
            mapController.moveCamera(latLng, 16f)
        }
    }

    /**
     * Bounds are fitted with mapPadding pixels of margin.
     */
    private fun centerTo(latLngBounds: LatLngBounds, mapController: MapController, animate: Boolean) {
        Timber.v("centerTo $centerPosition $animate")
        if (animate) {
            mapController.animateCamera(latLngBounds, mapPadding)
        } else {
            mapController.moveCamera(latLngBounds, mapPadding)
        }
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // The first onStart runs before onPostCreate creates mapView, and that start is forwarded
        // there instead.
        if (::mapView.isInitialized) {
            mapView.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle callback here is passed on to the MapView, which relies on receiving
        // them.
        mapView.onResume()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    fun setPeekHeight(peekHeight: Int) {
        // Does nothing when the sheet has no behavior.
        bottomSheetBehavior?.peekHeight = peekHeight
    }

    fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    companion object {
    }
}
