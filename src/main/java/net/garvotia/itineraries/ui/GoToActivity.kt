/*
 * Shows a map alongside an itineraries fragment whose start or end point comes from intent extras
 * written by the companion's factory methods. onCreate wires the MapView into the MapController,
 * starts the fused location controller and begins centring the camera, while onPostCreate reads
 * the extras into the fragment once it exists. Each location update goes to the fragment and moves
 * the camera if it falls inside the stored map bounds, otherwise to the main equipment's stop. The
 * MapView's lifecycle calls are forwarded by hand from the matching activity callbacks.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

import net.garvotia.R
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.core.domain.FusedLocationController
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.consume
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.MapActivity
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class GoToActivity : BaseActivity(), MapActivity, OnMapReadyCallback {

    private lateinit var mapView: MapView
    override var mapController: MapController = MapController(null)

    private val metaDatabaseGateway: MetaDatabaseGateway = MetaDatabaseGateway()
    private val equipmentsDatabaseGateway: EquipmentsDatabaseGateway = EquipmentsDatabaseGateway()
    private var fusedLocationController = FusedLocationController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_to)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mapView = findViewById(R.id.mapView)
        // MapView must receive onCreate before getMapAsync, and its other lifecycle calls are
        // forwarded below.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()
        mapView.getMapAsync(this)

        mapController.mapView = mapView
        // Must run before centerToUserCenter, which consumes this controller's locations.
        fusedLocationController.onCreate(this)
        centerToUserCenter()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so the fragment from the layout exists; the non-null cast throws if
        // the layout lacks it.
        val itinerariesFragment = supportFragmentManager.findFragmentById(R.id.itineraryFragment) as ItinerariesFragment

        when {
            // A URI extra takes precedence, and any label, coordinates or switch flag are ignored.
            intent.hasExtra(EXTRA_URI) -> {
                val uri = Uri.parse(intent.getStringExtra(EXTRA_URI))
                itinerariesFragment.setEndPosition(uri = uri)
            }
            else -> {
                // Label may be null, since one create overload accepts a nullable label.
                val label = intent.getStringExtra(EXTRA_LABEL)
                val latLngExt = LatLngExt(label)
                // Both coordinates are needed; otherwise the label is kept as an address, e.g.
                // create(context, "Main square") yields address "Main square" with no LatLng.
                if (intent.hasExtra(EXTRA_LAT) && intent.hasExtra(EXTRA_LNG)) {
                    val lat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
                    val lng = intent.getDoubleExtra(EXTRA_LNG, 0.0)
                    latLngExt.latLng = LatLng(lat, lng)
                } else {
                    latLngExt.address = label
                }

                // When true the point becomes the start rather than the end; createForStartPoint
                // always sets it.
                if (intent.getBooleanExtra(EXTRA_SWITCH_ADDRESSES, false)) {
                    itinerariesFragment.setStartPosition(latLngExt)
                } else {
                    itinerariesFragment.setEndPosition(latLngExt)
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        Timber.i("onMapReady")
        googleMap.isBuildingsEnabled = false
        googleMap.uiSettings.apply {
            isMyLocationButtonEnabled = false
            isZoomControlsEnabled = false
            isMapToolbarEnabled = false
        }

        // My-location is only enabled with the location permission granted, because the Maps SDK
        // throws a SecurityException otherwise.
        if (PermissionUtils.checkLocationPermission(this)) {
            // Permission was granted, allow location on map
            googleMap.isMyLocationEnabled = true
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    /**
     * Map is paused and stopped before the activity's super call, the reverse of start and resume.
     */
    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    private fun centerToUserCenter() {
        // Loads the map bounds first, then subscribes to locations so every fix can be checked
        // against them.
        execute(
            {
                metaDatabaseGateway.getMapBounds()
            },
            { mapBounds ->
                consume(
                    fusedLocationController.locations(),
                    { alreadyAskedPermission, location ->
                        dispatchUserLocation(location)

                        // The camera only moves when the callback's alreadyAskedPermission flag is
                        // true.
                        if (alreadyAskedPermission) {
                            val latLng = LatLng(location.latitude, location.longitude)
                            // Uses the bounds' contains operator; a fix outside them, such as one
                            // from another region, falls back to the main equipment.
                            if (latLng in mapBounds) {
                                mapController.moveCamera(latLng)
                            } else {
                                centerToMainEquipment()
                            }
                        }
                    },
                    { error ->
                        Timber.e(error, "centerToUserCenter")
                    }
                )
            },
            { error ->
                Timber.e(error, "centerToUserCenter")
            }
        )
    }

    private fun dispatchUserLocation(location: Location) {
        Timber.v("dispatchUserLocation $location")
        // Nullable cast, so an update arriving without the fragment is dropped instead of
        // throwing.
        val itinerariesFragment = supportFragmentManager.findFragmentById(R.id.itineraryFragment) as ItinerariesFragment?
        itinerariesFragment?.onLocationChanged(location)
    }

    private fun centerToMainEquipment() {
        execute(
            {
                // Looks up the main equipment id, then loads it as a stop; the !! below throws
                // when no equipment matches.
                val equipmentId = metaDatabaseGateway.getMainEquipmentId()
                equipmentsDatabaseGateway.getById(equipmentId, Equipment.Type.TYPE_STOP)
                    .let { LatLng(it!!.latitude, it.longitude) }
            },
            { latLng ->
                mapController.moveCamera(latLng)
            },
            { error ->
                Timber.e(error, "centerToMainEquipment")
            }
        )
    }

    companion object {

        /**
         * Extra keys are prefixed with the class name so they stay distinct from other extras.
         */
        private const val EXTRA_LABEL = "GoToActivity.EXTRA_LABEL"
        private const val EXTRA_LAT = "GoToActivity.EXTRA_LAT"
        private const val EXTRA_LNG = "GoToActivity.EXTRA_LNG"
        private const val EXTRA_SWITCH_ADDRESSES = "GoToActivity.EXTRA_SWITCH_ADDRESSES"
        private const val EXTRA_URI = "GoToActivity.EXTRA_URI"

        /**
         * Only a label is stored, so onPostCreate treats the query as an address for the end
         * point.
         */
        fun create(context: Context, query: String): Intent =
            Intent(context, GoToActivity::class.java).apply {
                putExtra(EXTRA_LABEL, query)
            }

        fun create(context: Context, label: String?, lat: Double, lng: Double): Intent =
            Intent(context, GoToActivity::class.java).apply {
                putExtra(EXTRA_LABEL, label)
                putExtra(EXTRA_LAT, lat)
                putExtra(EXTRA_LNG, lng)
            }

        fun create(context: Context, stop: Stop): Intent =
            Intent(context, GoToActivity::class.java).apply {
                putExtra(EXTRA_LABEL, stop.name)
                putExtra(EXTRA_LAT, stop.latitude)
                putExtra(EXTRA_LNG, stop.longitude)
            }

        /**
         * Same as the Stop overload but marks the stop as the itinerary's start point.
         */
        fun createForStartPoint(context: Context, stop: Stop): Intent =
            Intent(context, GoToActivity::class.java).apply {
                putExtra(EXTRA_LABEL, stop.name)
                putExtra(EXTRA_LAT, stop.latitude)
                putExtra(EXTRA_LNG, stop.longitude)
                putExtra(EXTRA_SWITCH_ADDRESSES, true)
            }

        /**
         * switchAddresses defaults to false, making the equipment the destination.
         */
        fun create(context: Context, equipment: Equipment, switchAddresses: Boolean = false): Intent =
            Intent(context, GoToActivity::class.java).apply {
                putExtra(EXTRA_LABEL, equipment.name)
                putExtra(EXTRA_LAT, equipment.latitude)
                putExtra(EXTRA_LNG, equipment.longitude)
                putExtra(EXTRA_SWITCH_ADDRESSES, switchAddresses)
            }

        fun create(context: Context, uri: Uri): Intent =
            Intent(context, GoToActivity::class.java).apply {
                // Stored as a string and parsed back with Uri.parse in onPostCreate.
                putExtra(EXTRA_URI, uri.toString())
            }

    }
}
