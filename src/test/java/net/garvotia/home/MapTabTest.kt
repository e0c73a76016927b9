/*
 * Launches MainActivity with ActivityScenario, switches to the Map tab and compares its markers
 * with a direct database query. Setup opens the database gateway and marks onboarding as done, and
 * teardown closes the gateway. The first test moves the camera to zoom 15 over one station and
 * reads the stops inside the visible bounds from EquipmentsAreaDatabaseGateway. It polls until the
 * map's markers match that set, then taps that station's marker until a StationActivity starts.
 * The second test moves to zoom 12 and expects no markers and a zoom-in hint.
 */
package net.garvotia.home

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.StateHelper
import net.garvotia.equipments.data.database.EquipmentsAreaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.MainActivity
import net.garvotia.home.ui.MapHomeFragment
import net.garvotia.stations.ui.StationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Map tab of the main screen: the made-up stations on the map, and a tap on one opening it. */
@RunWith(HostRunner::class)
class MapTabTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() {
        AbstractDatabaseGateway.open(context)
        // A returning user: no onboarding screen in front of the map.
        StateHelper(context).apply { setOnboardingShown(); setChangeLogShown() }
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun mapTabShowsTheStationsOfTheRegionAndATapOpensOne() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_map
                shadowOf(Looper.getMainLooper()).idle()
                // Markers load above zoom 13 only; the camera move reloads the region.
                activity.mapController.moveCamera(LatLng(46.512, 2.483), 15f)
            }
            // lateinit lets values found in one onActivity block be used in the later ones.
            lateinit var fragment: MapHomeFragment
            lateinit var expected: Set<LatLng>
            scenario.onActivity { activity ->
                fragment = activity.supportFragmentManager.findFragmentByTag("MapHomeFragment") as MapHomeFragment
                val map = activity.mapController.googleMap!!
                // Building the expected set from the camera's visible bounds ties it to whatever
                // stops the database holds in view, not to a fixed count.
                expected = EquipmentsAreaDatabaseGateway()
                    .getEquipments(Equipment.Type.TYPE_STOP, map.projection.visibleRegion.latLngBounds)
                    .map { it.position }.toSet()
                // The station the camera centres on must be in the set, since the test taps it
                // below.
                assertTrue(expected.contains(LatLng(46.512, 2.483)))
            }
            var markers = emptySet<LatLng>()
            // Up to 100 rounds poll for the markers. Each round advances the looper clock by 200
            // ms and sleeps 50 ms, and the loop stops as soon as both sets are equal.
            for (i in 0 until 100) {
                scenario.onActivity { activity ->
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    markers = activity.mapController.googleMap!!.markers.map { it.position }.toSet()
                }
                if (markers == expected) break
                Thread.sleep(50)
            }
            assertEquals(expected, markers)

            scenario.onActivity { activity ->
                // A tap on a detailed station opens it; on a simple marker it first details it.
                repeat(2) {
                    // Skips the second tap when the first one has already started an activity.
                    if (shadowOf(activity).peekNextStartedActivity() == null) {
                        // The marker is looked up inside the loop, so the second tap uses whatever
                        // marker sits at that position after the first.
                        val gare = activity.mapController.googleMap!!.markers.first { it.position == LatLng(46.512, 2.483) }
                        assertTrue(fragment.onMarkerClick(gare))
                    }
                }
                assertEquals(StationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test
    fun zoomedOutTheMapShowsNoMarkerAndAsksToZoomIn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_map
                shadowOf(Looper.getMainLooper()).idle()
                // Zoom 12 is below the level at which markers load, so after two seconds of looper
                // time the map must still hold none.
                activity.mapController.moveCamera(LatLng(46.512, 2.483), 12f)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

                assertTrue(activity.mapController.googleMap!!.markers.isEmpty())
                val found = ArrayList<View>()
                // Searches the whole window for any view showing the zoom-in hint text.
                activity.window.decorView.findViewsWithText(found, context.getString(R.string.ui_map_zoom_to_see_markers), View.FIND_VIEWS_WITH_TEXT)
                assertTrue(found.isNotEmpty())
            }
        }
    }
}
