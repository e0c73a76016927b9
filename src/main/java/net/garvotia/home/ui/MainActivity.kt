/*
 * Hosts the main screen, where a bottom navigation bar switches between five section fragments
 * that sit above one shared map view, and the floating action button is handed to whichever
 * section accepts it. onCreate connects the navigation listener and passes lifecycle calls on to
 * the MapView. It streams fused locations to the visible section and, on a fresh start, picks the
 * first section from metadata or intent extras. A section is shown by hiding every other fragment,
 * then showing or adding the chosen one under its class's simple name, which is the tag that
 * getVisibleNavigationFragment later looks up. onPostCreate runs onboarding or the change log
 * once, subscribes to push topics and checks for an in-app update.
 */
package net.garvotia.home.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import kit.mapp.utils.getFragmentOrCreate

import kotlin.reflect.KClass

import net.garvotia.MainApplication
import net.garvotia.R
import net.garvotia.about.ui.ChangeLogDialogFragment
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.bookmarks.ui.BookmarksFragment
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.FusedLocationController
import net.garvotia.core.domain.MapController
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.PushNotificationHelper
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.consume
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.FloatingActionButtonFragment
import net.garvotia.core.ui.Locationable
import net.garvotia.core.ui.MapActivity
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.ui.ItinerariesFragment
import net.garvotia.onboarding.ui.OnboardingActivity
import net.garvotia.routes.ui.RoutesFragment
import net.garvotia.routes.ui.TrafficFragment
import net.garvotia.updater.domain.InAppUpdateController
import net.garvotia.updater.system.DatabaseUpdateWorker

import timber.log.Timber

class MainActivity : BaseActivity(), OnMapReadyCallback, MapActivity {

    private lateinit var inAppUpdateController: InAppUpdateController

    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var contentFrame: ViewGroup
    private lateinit var floatingActionButton: FloatingActionButton
    private lateinit var mapView: MapView

    private val metaDatabaseGateway = MetaDatabaseGateway()
    private val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
    private val fusedLocationController = FusedLocationController()

    private var playServiceSuccess = false

    /**
     * Starts with no map; onCreate gives it the MapView and its padding, and it is exposed through
     * MapActivity so sections can move the camera.
     */
    override var mapController: MapController = MapController(null)

    /**
     * Each bottom-navigation item id maps to the fragment class for its section, and that class's
     * simple name is the fragment tag. Any id passed to showNavigationFragment or read from
     * selectedItemId must be one of these five.
     */
    private val navigationFragmentClasses = SparseArray<KClass<out Fragment>>().apply {
        put(R.id.navigation_bookmarks, BookmarksFragment::class)
        put(R.id.navigation_map, MapHomeFragment::class)
        put(R.id.navigation_itineraries, ItinerariesFragment::class)
        put(R.id.navigation_routes, RoutesFragment::class)
        put(R.id.navigation_traffic, TrafficFragment::class)
    }

    /**
     * Default section, and also the fallback value when getSection reads an id from metadata, the
     * intent or saved state.
     */
    private var currentSection = R.id.navigation_bookmarks

    // Falls back to an empty bundle when the activity metadata can't be read.
    private val metadata: Bundle
        get() {
            return try {
                val ai = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
                ai.metaData
            } catch (e: Exception) {
                Bundle()
            }
        }

    // Section priority: activity metadata, intent id, intent name, saved state.
    private fun getSection(savedInstanceState: Bundle? = null): Int {
        val metaData = metadata
        val intent = intent

        return when {
            metaData.containsKey(EXTRA_SECTION_ID) -> {
                Timber.i("CurrentSection from metaData")
                metaData.getInt(EXTRA_SECTION_ID, currentSection)
            }
            intent.hasExtra(EXTRA_SECTION_ID) -> {
                Timber.i("CurrentSection from intent section id")
                intent.getIntExtra(EXTRA_SECTION_ID, currentSection)
            }
            intent.hasExtra(EXTRA_SECTION_NAME) -> {
                Timber.i("CurrentSection from intent section name")
                // Only reached when the extra exists; getSectionId turns any unknown name into the
                // bookmarks section.
                val rawSection = intent.getStringExtra(EXTRA_SECTION_NAME)!!
                getSectionId(rawSection)
            }
            savedInstanceState != null -> {
                Timber.i("CurrentSection from saved state")
                savedInstanceState.getInt(STATE_CURRENT_SECTION, currentSection)
            }
            else -> R.id.navigation_bookmarks
        }
    }

    /**
     * Once the update download finishes, shows a snackbar that stays until acted on, and its
     * action installs the update. It is anchored on contentFrame, so it relies on onCreate having
     * assigned that view.
     */
    private val inAppUpdateControllerCallback = object : InAppUpdateController.Callback {
        override fun onUpdateDownloadComplete() {
            Snackbar.make(
                contentFrame,
                R.string.ui_inapp_update_ready,
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(R.string.ui_inapp_update_install) {
                    inAppUpdateController.completeUpdate()
                }
                .apply {
                    setActionTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.acapulco_light
                        )
                    )
                }
                .show()
        }
    }

    /**
     * Only the itineraries name has its own section; every other string, including a mistyped
     * name, opens bookmarks.
     */
    private fun getSectionId(sectionName: String): Int {
        return when (sectionName) {
            SECTION_NAME_ITINERARIES -> R.id.navigation_itineraries
            else -> R.id.navigation_bookmarks
        }
    }

    companion object {
        private const val EXTRA_SECTION_ID = "net.garvotia.EXTRA_SECTION_ID"
        private const val EXTRA_SECTION_NAME = "net.garvotia.EXTRA_SECTION_NAME"
        private const val STATE_CURRENT_SECTION = "net.garvotia.STATE_CURRENT_SECTION"

        private const val SECTION_NAME_ITINERARIES = "net.garvotia.SECTION_NAME_ITINERARIES"

        /**
         * Request codes for startActivityForResult; onActivityResult passes every code to the
         * update controller, which is given REQUEST_CODE_IN_APP_UPDATE here to tell its own result
         * apart.
         */
        private const val REQUEST_CODE_ONBOARDING = 2
        private const val REQUEST_CODE_IN_APP_UPDATE = 3

        @JvmStatic
        fun createForAlerts(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_SECTION_ID, R.id.navigation_traffic)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")

        setContentView(R.layout.activity_main)

        inAppUpdateController = InAppUpdateController(
            this,
            REQUEST_CODE_IN_APP_UPDATE,
            inAppUpdateControllerCallback
        )

        bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigation).apply {
            // Returning true marks the tapped item as selected after its fragment is shown.
            setOnItemSelectedListener {
                showNavigationFragment(it.itemId)
                true
            }
        }
        contentFrame = findViewById(R.id.contentFrame)
        floatingActionButton = findViewById(R.id.fab)

        mapView = findViewById(R.id.mapView)
        // Restoring the map from saved state can throw; the catch starts the map with no saved
        // state instead and logs a warning.
        try {
            mapView.onCreate(savedInstanceState)
        } catch (e: Exception) {
            mapView.onCreate(null)
            Timber.w("onCreate ${e.message}")
        }

        mapView.onResume()
        mapView.getMapAsync(this)

        // Inside with, a bare mapView would mean the controller's property, so the activity's view
        // is reached through this@MainActivity.
        with(mapController) {
            mapView = this@MainActivity.mapView
            contentPadding = resources.getDimensionPixelOffset(R.dimen.map_padding_large)
        }
        // Insets go to the controller, which can pad the map, and are returned unchanged as the
        // listener's result.
        mapView.setOnApplyWindowInsetsListener { _, insets ->
            mapController.onApplyWindowInsets(insets)
            insets
        }

        fusedLocationController.onCreate(this)
        // Every location from the stream goes to the visible section; the first lambda argument,
        // the move-camera flag used in centerToUserCenter, is ignored here.
        consume(fusedLocationController.locations(), { _, location ->
            dispatchUserLocation(location)
        })

        // On a fresh start, setting selectedItemId fires the item listener, which shows the chosen
        // section. On recreation the fragment manager restores the fragments itself, and the
        // database update worker is scheduled only on fresh starts.
        if (savedInstanceState == null) {
            bottomNavigationView.apply {
                selectedItemId = getSection()
            }

            DatabaseUpdateWorker.schedule(applicationContext, false)
        }
    }

    fun loadMapCenter() {
        Timber.d("loadMapCenter")

        // The camera follows the user only when location permission is granted and location
        // services are on; otherwise it goes to the main equipment.
        if (PermissionUtils.checkLocationPermission(this) && PermissionUtils.isLocationEnabled(this)) {
            centerToUserCenter()
        } else {
            centerToMainEquipment()
        }
    }

    /**
     * Loads the map bounds first, then subscribes to locations. Each location reaches the visible
     * section, and when the flag asks for a camera move, a position inside the bounds centers the
     * map on the user. A position outside the bounds, such as a user in another city, falls back
     * to the main equipment.
     */
    private fun centerToUserCenter() {
        execute(
            block = {
                metaDatabaseGateway.getMapBounds()
            },
            onSuccess = { mapBounds ->
                consume(
                    fusedLocationController.locations(),
                    { moveCamera, location ->
                        dispatchUserLocation(location)

                        if (moveCamera) {
                            val userLatLng = LatLng(location.latitude, location.longitude)
                            if (mapBounds.contains(userLatLng)) {
                                mapController.moveCamera(userLatLng)
                            } else {
                                centerToMainEquipment()
                            }
                        }
                    },
                    onError = {
                        Timber.e(it, "centerToUserCenter")
                    }
                )
            },
            onError = {
                Timber.e(it, "centerToUserCenter")
            }
        )
    }

    private fun dispatchUserLocation(location: Location) {
        Timber.v("dispatchUserLocation $location")
        val navigationFragment = getVisibleNavigationFragment() as? Locationable
        navigationFragment?.onLocationChanged(location)
    }

    /**
     * Looks up the main equipment id stored in the meta database, loads that stop, and moves the
     * camera to its coordinates.
     */
    private fun centerToMainEquipment() {
        execute(
            block = {
                val mainEquipmentId = metaDatabaseGateway.getMainEquipmentId()
                val equipment = equipmentsDatabaseGateway.getById(mainEquipmentId, Equipment.Type.TYPE_STOP)!!
                LatLng(equipment.latitude, equipment.longitude)
            },
            onSuccess = {
                mapController.moveCamera(it)
            },
            onError = {
                Timber.e(it, "centerToMainEquipment")
            }
        )
    }

    /**
     * Finds the fragment through the selected item id, its class and the class's simple name. It
     * throws if showNavigationFragment has not yet added that fragment under the tag.
     */
    private fun getVisibleNavigationFragment(): Fragment {
        val tag = navigationFragmentClasses[bottomNavigationView.selectedItemId].simpleName!!
        return supportFragmentManager.findFragmentByTag(tag)!!
    }

    /**
     * position is a navigation item id, not an index. The FAB is updated and the last known
     * location is pushed before the transaction, so the section already has a location when it
     * becomes visible.
     */
    private fun showNavigationFragment(position: Int) {
        Timber.d("showNavigationFragment ${navigationFragmentClasses[position]?.simpleName}")

        val fragmentClazz = navigationFragmentClasses[position]
        val fragmentTag = fragmentClazz.simpleName!!
        val fragment: Fragment = getFragmentOrCreate(fragmentTag, fragmentClazz)

        invalidateFab(fragment)

        fusedLocationController.lastKnownLocation?.let { location ->
            (fragment as? Locationable)?.onLocationChanged(location)
        }

        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .apply {
                // Every other fragment the manager holds is hidden rather than removed, so
                // sections keep their state between switches.
                supportFragmentManager.fragments
                    .filterNot { it == fragment }
                    .forEach { hide(it) }
                // A fragment seen before is shown again; a new one is added to contentFrame under
                // its tag so later lookups by tag find it.
                if (fragment.isAdded) {
                    show(fragment)
                } else {
                    add(R.id.contentFrame, fragment, fragmentTag)
                }
            }
            .commit()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        Timber.d("onPostCreate")
        super.onPostCreate(savedInstanceState)

        // On first launch, onboarding runs and the change log is also marked shown, so a fresh
        // install does not get both. Later launches show the change log once if it has not been
        // shown.
        if (savedInstanceState == null) {
            val stateHelper = StateHelper(this)
            if (!stateHelper.isOnboardingShown()) {
                startActivityForResult(
                    Intent(this, OnboardingActivity::class.java),
                    REQUEST_CODE_ONBOARDING
                )
                stateHelper.setOnboardingShown()
                stateHelper.setChangeLogShown()
            } else if (!stateHelper.isChangeLogShown()) {
                ChangeLogDialogFragment().show(supportFragmentManager, "ChangeLogDialogFragment")
                stateHelper.setChangeLogShown()
            }

            with(PushNotificationHelper) {
                subscribeToAlerts()
                subscribeToSystem()
            }
        } else {
            // The value here is the fragment class for the selected item and is only logged.
            val selectedId = navigationFragmentClasses[bottomNavigationView.selectedItemId]
            Timber.d("selectedItemId $selectedId")
            // After recreation the restored fragments already exist, but the new FAB view still
            // has to be bound to the visible section.
            invalidateFab()
        }

        inAppUpdateController.checkForUpdate()

        MainApplication.stopMethodTracing()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        Timber.d("onResume")
        super.onResume()

        mapView.onResume()
        fusedLocationController.onResume()

        // Play services are checked on each resume until one check succeeds; after that the check
        // is skipped.
        if (!playServiceSuccess) {
            playServiceSuccess = hasPlayServices()
        }
    }

    override fun onPause() {
        Timber.d("onPause")
        // The map and location updates are paused before super.onPause, the reverse of the order
        // in onResume.
        mapView.onPause()
        fusedLocationController.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saving map state can throw; the error is caught and logged so the rest of the state is
        // still saved.
        try {
            mapView.onSaveInstanceState(outState)
        } catch (e: Exception) {
            Timber.w("onPause ${e.message}")
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the About item is handled here; other items go to the superclass.
        val handled: Boolean = when (item.itemId) {
            R.id.menuAbout -> {
                AboutDialogFragment()
                    .show(supportFragmentManager, "AboutDialogFragment")
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult ${requestCode}")

        // Every result, including onboarding's, is passed on with its request code, and the update
        // controller acts only on the ones it recognizes.
        inAppUpdateController.onActivityResult(requestCode, resultCode)
    }

    override fun onMapReady(map: GoogleMap) {
        Timber.i("onMapReady")

        // Disable 3D buildings
        map.isBuildingsEnabled = false

        val settings = map.uiSettings
        settings.isMyLocationButtonEnabled = false
        settings.isRotateGesturesEnabled = false
        settings.isZoomControlsEnabled = false
        settings.isMapToolbarEnabled = false

        // The my-location layer is turned on only with permission, because the Maps API throws a
        // SecurityException otherwise.
        if (PermissionUtils.checkLocationPermission(this)) {
            map.isMyLocationEnabled = true
        }

        // Keeps a reference to the ready map in the field declared just below; it stays null until
        // this callback runs.
        this.map = map
    }

    private var map: GoogleMap? = null

    /**
     * Returns the fused controller's latest fix, which is null until a location has been received.
     */
    fun getLastKnownLocation(): Location? {
        return fusedLocationController.lastKnownLocation
    }

    private fun invalidateFab() {
        invalidateFab(getVisibleNavigationFragment())
    }

    /**
     * The FAB is visible only for sections that implement FloatingActionButtonFragment, and those
     * get the button to configure; for every other section it is hidden.
     */
    private fun invalidateFab(fragment: Fragment) {
        Timber.v("invalidateFab ${fragment.javaClass.name}")
        val isFabVisible = fragment is FloatingActionButtonFragment
        if (isFabVisible) {
            floatingActionButton.show()
            (fragment as FloatingActionButtonFragment).setFab(floatingActionButton)
        } else {
            floatingActionButton.hide()
        }
    }

    /**
     * Any result other than SUCCESS, including codes that ask for an update, counts as
     * unavailable.
     */
    private fun hasPlayServices(): Boolean {
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        return resultCode == ConnectionResult.SUCCESS
    }
}
