/*
 * A base fragment that borrows a map from the host activity's MapController and makes itself the
 * map's click, point-of-interest, marker and camera listener whenever it is shown. In
 * onViewCreated it fetches the controller, requests the map asynchronously, stores it, runs
 * onMapReady and applies the hidden state current at that moment. onMapControllerReady runs right
 * after the request, so the map may not have arrived yet. Tapping a point of interest places one
 * info marker, which replaces the previous one and is removed by a tap on empty map.
 */
package net.garvotia.core.ui

import android.content.Context
import android.os.Bundle
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener
import com.google.android.gms.maps.GoogleMap.OnPoiClickListener
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest

import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.MapController

import timber.log.Timber

/**
 * Base fragment for all fragments displaying a map.
 */
open class MapAdapterFragment : BaseFragment,
        OnMapClickListener,
        OnMarkerClickListener,
        OnCameraChangeListener,
        OnPoiClickListener,
        OnMarkerDragListener {

    /**
     * Set in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mapController: MapController

    /**
     * Starts true and changes only in onHiddenChanged; hasFocus returns it.
     */
    private var hidden = true
    /**
     * Null until the getMapAsync callback fires, so addMarker returns null before then.
     */
    private var googleMap: GoogleMap? = null

    /**
     * The single place marker shown by addPlaceMarker.
     */
    private var infoItemMarker: Marker? = null
    private val onMarkerClickListener = OnMarkerClickListener { marker ->
        dispatchMarkerClick(marker)
        true
    }

    constructor()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate $savedInstanceState")
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the host activity is not a MapActivity or its controller is null.
        mapController = (activity as MapActivity).mapController!!
        mapController.getMapAsync {
            googleMap = it
            onMapReady()
            // Reads isHidden when the callback fires, because visibility may have changed while
            // the map was loading.
            doHiddenChanged(isHidden)
        }
        // Called synchronously, possibly before googleMap is set.
        onMapControllerReady()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Timber.i("onHiddenChanged hidden=$hidden")
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        doHiddenChanged(hidden)
    }

    override fun onStart() {
        Timber.v("onStart")
        super.onStart()
    }

    override fun onResume() {
        Timber.v("onResume")
        super.onResume()
    }

    override fun onStop() {
        Timber.v("onStop")
        super.onStop()
    }

    override fun onDetach() {
        Timber.v("onDetach")
        // Clearing the map removes every marker and shape drawn on it, not just this fragment's.
        googleMap?.clear()
        super.onDetach()
    }

    /**
     * Override to be warned once the [MapController] has been set, at the end of [onViewCreated].
     */
    open fun onMapControllerReady() {}

    /**
     * Get the hidden status of the map :
     * true if the map is hidden, false otherwise.
     * @return the last hidden status received.
     */
    open fun hasFocus(): Boolean {
        return hidden
    }

    /**
     * Add a [MarkerOptions] to the map.
     * @param markerOptions marker options to add.
     * @return created marker, or null if map is not ready yet.
     */
    fun addMarker(markerOptions: MarkerOptions): Marker? {
        Timber.v("addMarker $googleMap $markerOptions")
        val map = googleMap ?: run {
            Timber.w("Google map is not ready yet.")
            return null
        }
        return map.addMarker(markerOptions)
    }

    /**
     * Called when a click on a marker is made.
     * @see GoogleMap.OnMarkerClickListener.onMarkerClick
     */
    open fun dispatchMarkerClick(marker: Marker) {
        Timber.v("dispatchMarkerClick $marker")
        // When the map calls onMarkerClick directly, returning false keeps the map's default
        // behaviour of centring on the marker and opening its info window.
        onMarkerClick(marker)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        Timber.v("onMarkerClick $marker")
        return false
    }

    override fun onMapClick(latLng: LatLng) {
        Timber.v("onMarkerClick $latLng")
        infoItemMarker?.remove()
    }

    override fun onPoiClick(poi: PointOfInterest) {
        Timber.v("onPoiClick $poi")
        // The snippet is null, so the info window shows only the place name.
        addPlaceMarker(poi.name, null, poi.latLng)
        FirebaseEvents.logContentView("PoiClick")
    }

    fun addPlaceMarker(title: String?, snippet: String?, latLng: LatLng?) {
        // Uses the controller's map rather than googleMap; the !! calls throw if the map or
        // position is missing.
        val map = mapController.googleMap

        val markerOptions = MarkerOptions()
        markerOptions.position(latLng!!)
        markerOptions.title(title)
        markerOptions.snippet(snippet)

        // Removing first keeps at most one place marker on the map.
        infoItemMarker?.remove()
        infoItemMarker = map!!.addMarker(markerOptions)?.apply {
            showInfoWindow()
        }

        // Only recentres: at zoom 15 the camera moves to the place and stays at 15.
        val update = CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom)
        map.animateCamera(update);
    }

    open fun onMapReady() {
        Timber.v("onMapReady")
        // Returns without initializing if the fragment is no longer attached.
        val context: Context = activity ?: return
        MapsInitializer.initialize(context.applicationContext)
    }

    override fun onCameraChange(position: CameraPosition) {
        Timber.v("onCameraChange $position")
    }

    override fun onMarkerDrag(marker: Marker) {
        Timber.v("onMarkerDrag")
    }

    override fun onMarkerDragEnd(marker: Marker) {
        Timber.v("onMarkerDragEnd")
    }

    override fun onMarkerDragStart(marker: Marker) {
        Timber.v("onMarkerDragStart")
    }

    private fun doHiddenChanged(hidden: Boolean) {
        // Each map holds one listener per event type, so a fragment that is shown replaces any
        // listeners another fragment set. A fragment that is hidden calls clear on the controller
        // instead.
        if (!hidden) {
            mapController.getMapAsync { map ->
                map.setOnMapClickListener(this@MapAdapterFragment)
                map.setOnPoiClickListener(this@MapAdapterFragment)
                map.setOnMarkerClickListener(this@MapAdapterFragment)
                map.setOnCameraChangeListener(this@MapAdapterFragment)
            }
        } else {
            mapController.clear()
        }
    }

}
