/*
 * Wraps a MapView and its GoogleMap: camera, marker, polyline and padding helpers do nothing, or
 * return false or null, until the map exists. Assigning mapView starts two separate async paths, a
 * measured pre-draw pass and getMapAsync. Callbacks queued through getMapAsync run only once both
 * have finished, whichever order they finish in. Map padding joins the three padding properties
 * with the window insets, taking the larger value on each side. saveMapPosition and
 * restoreMapPosition keep the camera target and zoom so the view can be put back where it was.
 */
package net.garvotia.core.domain

import android.location.Location
import android.view.WindowInsets
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.garvotia.R
import net.garvotia.equipments.data.model.Equipment
import timber.log.Timber

class MapController(mapView: MapView?) {

    var mapView: MapView? = null
        set(value) {
            field = value
            // A newly assigned view starts unloaded until its own map reports loaded through
            // onMapLoaded.
            isMapLoaded = false

            if (value != null) {
                // Queued ready callbacks need both a laid-out view and a map; a pass with zero
                // height is skipped and the next pass is awaited.
                value.doOnPreDrawWhenMeasured({ value.measuredHeight > 0 }) {
                    Timber.v("onMapPreDrawn")
                    mapViewPreDrawn = true
                    onMapChange()
                }

                value.getMapAsync { map ->
                    Timber.v("onMapReady $map")
                    googleMap = map

                    val mapStyleOptions =
                        MapStyleOptions.loadRawResourceStyle(value.context, R.raw.google_map_style)
                    map.setMapStyle(mapStyleOptions)
                    map.setOnMapLoadedCallback(onMapLoaded)
                    // Padding properties set before the map existed were only stored, because
                    // updateMapPadding returns early while googleMap is null, so they are applied
                    // here.
                    updateMapPadding()

                    // If the pre-draw pass already ran, queued callbacks fire now; otherwise the
                    // pre-draw block fires them later.
                    onMapChange()
                }
            }
        }
    var googleMap: GoogleMap? = null
        private set

    var mapPaddingStart: Int = 0
        set(value) {
            field = value
            updateMapPadding()
        }
    var mapPaddingTop: Int = 0
        set(value) {
            field = value
            updateMapPadding()
        }
    var mapPaddingBottom: Int = 0
        set(value) {
            field = value
            updateMapPadding()
        }
    var isMapLoaded: Boolean = false
        private set
    /**
     * Default padding for the bounds-based camera methods; unlike the padding properties, setting
     * it does not touch the map.
     */
    var contentPadding: Int = 0

    private var savedMapCenter: LatLng? = null
    private var savedMapZoom: Float? = null

    private var insets: WindowInsets? = null
    private var mapViewPreDrawn: Boolean = false

    private val onMapReadyCallbacks = mutableListOf<OnMapReadyCallback>()
    private val onMapLoadedCallbacks = mutableListOf<GoogleMap.OnMapLoadedCallback>()

    /**
     * Each registered loaded listener runs once, then the list is emptied so a later load does not
     * repeat it.
     */
    private val onMapLoaded = GoogleMap.OnMapLoadedCallback {
        Timber.d("onMapLoaded")
        isMapLoaded = true

        onMapLoadedCallbacks.forEach { it.onMapLoaded() }
        onMapLoadedCallbacks.clear()
    }

    init {
        this.mapView = mapView
    }

    /**
     * Only the first non-null insets are stored, and later calls are ignored. Applying the raw
     * insets here overrides the padding properties until updateMapPadding next runs.
     */
    fun onApplyWindowInsets(insets: WindowInsets?) {
        Timber.v("onApplyWindowInsets")
        if (this.insets == null) {
            this.insets = insets

            if (insets != null) {
                googleMap?.setPadding(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                )
            }
        }
    }

    fun saveMapPosition() {
        Timber.v("saveMapPosition")
        googleMap?.cameraPosition?.let { cameraPosition ->
            savedMapCenter = cameraPosition.target
            savedMapZoom = cameraPosition.zoom
        }
    }

    fun restoreMapPosition() {
        Timber.v("restoreMapPosition")
        // Both values are written together in saveMapPosition, so nothing happens unless a
        // position was saved earlier.
        val savedMapCenter = savedMapCenter ?: return
        val savedMapZoom = savedMapZoom ?: return
        moveCamera(savedMapCenter, savedMapZoom)
    }

    private fun onMapChange() {
        val map = googleMap

        if (mapViewPreDrawn && map != null) {
            onMapReadyCallbacks.forEach { it.onMapReady(map) }
            onMapReadyCallbacks.clear()
        }
    }

    /**
     * When the map already exists the callback runs at once, even if the pre-draw pass has not
     * happened yet; only callbacks queued before the map arrived wait for both conditions.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        val googleMap = this.googleMap
        if (googleMap != null) {
            callback.onMapReady(googleMap)
        } else {
            onMapReadyCallbacks.add(callback)
        }
    }

    fun clear() {
        googleMap?.clear()
    }

    fun isMapReady() = googleMap != null

    fun setZoom(zoom: Float) {
        Timber.d("setZoom $zoom")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return
        }

        val update = CameraUpdateFactory.zoomTo(zoom)
        googleMap?.moveCamera(update)
    }

    /**
     * Unlike the other camera helpers, this throws rather than returning a default when the map is
     * absent.
     */
    fun getZoom(): Float {
        val googleMap = googleMap ?: throw IllegalStateException("Map not ready.")
        return googleMap.cameraPosition.zoom
    }

    fun animateCamera(equipment: Equipment, callback: GoogleMap.CancelableCallback?): Boolean {
        val position = LatLng(equipment.latitude, equipment.longitude)
        return animateCamera(position, callback)
    }

    fun animateCamera(
        position: LatLng,
        callback: GoogleMap.CancelableCallback?
    ): Boolean {
        // Equipment and plain positions animate to zoom 16 unless a zoom is given.
        return animateCamera(position, 16f, callback)
    }

    fun animateCamera(
        position: LatLng,
        zoom: Float,
        callback: GoogleMap.CancelableCallback?
    ): Boolean {
        Timber.d("animateCamera $position $zoom")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        val update = CameraUpdateFactory.newLatLngZoom(position, zoom)
        // The animation runs for 500 ms, and the callback reports whether it finished or was
        // cancelled.
        googleMap?.animateCamera(update, 500, callback)
        return true
    }

    /**
     * With a single argument, Kotlin picks this overload over the default-parameter one, so a
     * plain bounds call uses 25 px, not contentPadding.
     */
    fun animateCamera(bounds: LatLngBounds) = animateCamera(bounds, 25)

    fun animateCamera(bounds: LatLngBounds, padding: Int = this.contentPadding): Boolean {
        Timber.d("animateCamera $bounds")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        // newLatLngBounds throws IllegalStateException if the map has not been laid out yet. An
        // identical second attempt is made, and false comes back only if that also throws.
        return try {
            val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            googleMap?.animateCamera(update, 500, null)
            true
        } catch (e: IllegalStateException) {
            // Retry once before giving up
            return try {
                val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                googleMap?.animateCamera(update, 500, null)
                true
            } catch (e: IllegalStateException) {
                false
            }
        }
    }

    fun moveCamera(
        position: LatLng,
        zoom: Float = 17f,
    ) {
        Timber.d("moveCamera $position")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return
        }

        val update = CameraUpdateFactory.newLatLngZoom(position, zoom)
        googleMap?.moveCamera(update)
    }

    /**
     * Same as the animated bounds variant, but the jump is instant with no duration.
     */
    fun moveCamera(bounds: LatLngBounds, padding: Int = contentPadding): Boolean {
        Timber.d("moveCamera $bounds")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        return try {
            val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            googleMap?.moveCamera(update)
            true
        } catch (e: IllegalStateException) {
            // Retry once before giving up
            return try {
                val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                googleMap?.moveCamera(update)
                true
            } catch (e: IllegalStateException) {
                false
            }
        }
    }

    fun animateCamera(location: Location) =
        animateCamera(LatLng(location.latitude, location.longitude))

    /**
     * Goes to zoom 15 and resets tilt and bearing to 0, using the map's default animation
     * duration.
     */
    fun animateCamera(latlng: LatLng): Boolean {
        Timber.d("animateCamera $latlng")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition(latlng, 15f, 0f, 0f)
        )
        googleMap?.animateCamera(update)
        return true
    }

    fun centerCamera(location: Location) =
        centerCamera(LatLng(location.latitude, location.longitude))

    /**
     * Jumps instantly to zoom 17 with tilt and bearing reset, unlike moveCamera(position), which
     * keeps the caller's zoom choice.
     */
    fun centerCamera(location: LatLng): Boolean {
        Timber.d("centerCamera $location")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        val update =
            CameraUpdateFactory.newCameraPosition(CameraPosition(location, 17f, 0f, 0f))
        googleMap?.moveCamera(update)
        return true
    }

    fun centerCamera(
        bounds: LatLngBounds,
        padding: Int = this.contentPadding
    ): Boolean {
        Timber.d("centerCamera $bounds")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return false
        }

        // There is no catch here, so an IllegalStateException from an unlaid-out map reaches the
        // caller instead of becoming false.
        val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        googleMap?.moveCamera(update)
        return true
    }

    fun addPolyline(polyline: PolylineOptions): Polyline? {
        Timber.d("addPolyline $polyline")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return null
        }

        return googleMap?.addPolyline(polyline)
    }

    fun addMarker(markerOptions: MarkerOptions): Marker? {
        Timber.v("addMarker ${googleMap} $markerOptions")
        if (!isMapReady()) {
            Timber.w("Map is not ready")
            return null
        }

        return googleMap?.addMarker(markerOptions)
    }

    /**
     * Order is start, top, right, bottom. Right is always 0, and insets are not included, so the
     * values can differ from what updateMapPadding actually applies.
     */
    fun getMapPadding(): IntArray = intArrayOf(
        mapPaddingStart,
        mapPaddingTop,
        0,
        mapPaddingBottom
    )

    private fun updateMapPadding() {
        Timber.v("updateMapPadding")
        val googleMap = googleMap
        if (googleMap == null) {
            Timber.w("Map is not ready")
            return
        }
        // Each side uses the larger of its property and its inset. For example, top 0 with an
        // inset of 63 gives 63, and bottom 200 with an inset of 48 gives 200. Right has no
        // property and takes only the inset.
        googleMap.setPadding(
            mapPaddingStart.coerceAtLeast(insets?.systemWindowInsetLeft ?: 0),
            mapPaddingTop.coerceAtLeast(insets?.systemWindowInsetTop ?: 0),
            insets?.systemWindowInsetRight ?: 0,
            mapPaddingBottom.coerceAtLeast(insets?.systemWindowInsetBottom ?: 0),
        )
    }

    companion object
}
