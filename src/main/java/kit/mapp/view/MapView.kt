/*
 * Wraps the Google Maps view: it requests the GoogleMap asynchronously, stores it once ready, sets
 * its style, zoom cap and controls, and forwards map events to every registered Callback. The
 * first-move event needs two independent things, the map arriving and the view's first global
 * layout, so whichever finishes second triggers it, and a flag keeps it to one dispatch. Work that
 * needs real view dimensions goes through execute, which waits out a pending layout before
 * fetching the map. Window insets become map padding only the first time they arrive.
 */
package kit.mapp.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets

import androidx.core.view.ViewCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker

import java.util.Collections
import java.util.HashSet

import kit.mapp.R
import kit.mapp.internal.utils.PermissionUtils

import timber.log.Timber

/**
 * The only location call, enabling the my-location layer, runs after
 * PermissionUtils.checkLocationPermission returns true.
 */
@SuppressLint("MissingPermission")
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    com.google.android.gms.maps.MapView(context, attrs) {

    private val callbacks = Collections.synchronizedSet(HashSet<Callback>())

    /**
     * Null until onMapReady, so the getters below return null until then.
     */
    private var googleMap: GoogleMap? = null

    private var hasFirstMoveOccurred = false

    private var focusPoint: LatLng? = null
    /**
     * Assigning bounds discards any focus point and its zoom, so only one kind of focus target is
     * held at a time.
     */
    private var focusBounds: LatLngBounds? = null
        set(value) {
            focusPoint = null
            focusPointZoom = null
            field = value
        }
    private var focusPointZoom: Float? = null

    private var lastOpenedInfoWindowMarker: Marker? = null

    private var mapPadding = resources.getDimensionPixelSize(R.dimen.map_padding)
    private var animationDuration = resources.getInteger(R.integer.mapp_config_mediumAnimTime)

    private var insets: WindowInsets? = null

    init {
        getMapAsync(this::onMapReady)

        // The listener removes itself on the first global layout, so onMapLaidOut runs once.
        viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    onMapLaidOut()
                }
            })
    }

    /**
     * The map argument is only logged; the block receives the map from getMapAsync. If the view is
     * not laid out yet or a layout is pending, the request waits for the next layout change and
     * removes its listener there, so the block runs once after layout.
     */
    private fun execute(map: GoogleMap?, run: (GoogleMap) -> Unit) {
        Timber.v("execute ${run.hashCode()} on $map (isLaidOut=${isLaidOut})")
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        getMapAsync { googleMap ->
                            Timber.v("> execute ${run.hashCode()} on $googleMap")
                            run(googleMap)
                        }
                    }
                }
            )
            return
        }
        getMapAsync { googleMap ->
            Timber.v("> execute ${run.hashCode()} on $googleMap")
            run(googleMap)
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        Timber.v("onApplyWindowInsets")
        // Only the first insets are kept and applied, and later ones are returned without being
        // reapplied. A top inset of 63 px, for example, becomes 63 px of top map padding, which
        // moves the map's controls and camera centre below the status bar.
        if (this.insets == null) {
            this.insets = insets
            execute(googleMap) {
                it.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
        }
        return insets
    }

    fun setInfoWindowAdapter(adapter: GoogleMap.InfoWindowAdapter) {
        getMapAsync { googleMap -> googleMap.setInfoWindowAdapter(adapter) }
    }

    fun getMapBounds(): LatLngBounds? = googleMap?.projection?.visibleRegion?.latLngBounds
    fun getZoom(): Float? = googleMap?.cameraPosition?.zoom
    fun getMinZoom(): Float? = googleMap?.minZoomLevel

    fun setMinZoomPreference(minZoomLevel: Float) {
        Timber.v("setMinZoomPreference $minZoomLevel")
        execute(googleMap) { it.setMinZoomPreference(minZoomLevel) }
    }

    @SuppressLint("PotentialBehaviorOverride")
    private fun onMapReady(googleMap: GoogleMap) {
        Timber.d("onMapReady $googleMap isLaidOut=$isLaidOut")
        this.googleMap = googleMap
        googleMap.run {
            isIndoorEnabled = false

            setOnCameraIdleListener(this@MapView::onCameraIdle)
            setOnMarkerClickListener(this@MapView::onMarkerClick)
            setOnInfoWindowClickListener { marker -> callbacks.forEach { it.onInfoWindowClick(marker) } }
            setOnMapClickListener { callbacks.forEach { it.onMapClick() } }

            // Caps zoom-in at level 17, while setMinZoomPreference only changes the lower limit.
            setMaxZoomPreference(17f)

            setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.mapp_map_style))

            uiSettings.run {
                isMapToolbarEnabled = false
                isZoomControlsEnabled = false
                isMyLocationButtonEnabled = false
            }

            if (PermissionUtils.checkLocationPermission(context)) {
                isMyLocationEnabled = true
            }
        }

        // If layout already happened, onMapLaidOut ran while googleMap was still null, so the
        // first move has to be sent from here.
        if (isLaidOut) {
            dispatchFirstMoveMap()
        }
    }

    private fun onMapLaidOut() {
        Timber.v("onMapLaidOut")
        // Without a map yet, onMapReady dispatches the first move once it arrives.
        if (googleMap != null) {
            dispatchFirstMoveMap()
        }
    }

    private fun onCameraIdle() {
        val mapBounds = getMapBounds() ?: return
        val zoom = getZoom() ?: return

        // A zero latitude span means the visible region has no height, e.g. before the map is
        // sized, so no callback is notified.
        if (mapBounds.northeast.latitude == mapBounds.southwest.latitude) {
            return
        }

        Timber.v("onCameraIdle bounds=$mapBounds zoom=$zoom callbacks=$callbacks")
        callbacks.forEach { it.onCameraIdle(mapBounds, zoom) }
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        Timber.v("onMarkerClick $marker")

        // Hiding the previous marker's window keeps at most one info window open.
        lastOpenedInfoWindowMarker?.hideInfoWindow()
        marker.showInfoWindow()
        lastOpenedInfoWindowMarker = marker

        // Returning true consumes the click, which stops the map's default behaviour of moving the
        // camera to the marker.
        return true
    }

    private fun dispatchFirstMoveMap() {
        // Reached from both onMapReady and onMapLaidOut, and the flag turns the later call into a
        // no-op.
        if (hasFirstMoveOccurred) {
            return
        }
        hasFirstMoveOccurred = true
        Timber.v("dispatchFirstMoveMap")
        callbacks.forEach { it.firstMoveMap() }
    }

    /**
     * Each method is called on every registered callback, and firstMoveMap fires at most once per
     * view instance.
     */
    interface Callback {
        fun onCameraIdle(mapBounds: LatLngBounds, zoom: Float)
        fun onInfoWindowClick(marker: Marker)
        fun onMapClick()
        fun firstMoveMap()
    }

    companion object
}
