/*
 * Launches RouteActivity through ActivityScenario, once for line code "1" from the database and
 * once for the unknown code "ZZ". It checks the Compose screen through an empty compose rule, the
 * Google Maps markers through getMapAsync, and the date through RouteViewModel. Text is awaited
 * with waitForText, which drives the Compose clock one frame at a time. The map test compares the
 * moving marker with the points PolylinesDatabaseGateway returns for the same direction. The date
 * tests use the Today menu on a known line and the view model directly on an unknown one.
 */
package net.garvotia.routes

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.routes.domain.RouteViewModel
import net.garvotia.routes.ui.CalendarServiceDialog
import net.garvotia.routes.ui.RouteActivity
import net.garvotia.stops.ui.StopActivity
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The line screen opened by RouteActivity.create(context, routeCode), over the made-up network. */
@RunWith(HostRunner::class)
class RouteActivityTest {

    /**
     * An empty rule hosts no activity of its own; it reaches the Compose content of whichever
     * RouteActivity ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The line, its stops and its paths are read from the database, so it is opened before every
     * test and closed after it.
     */
    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun lineByCodeShowsItsDirectionAndStopsAndATapOpensTheStop() {
        // use closes the scenario, destroying the activity, even when an assertion throws.
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "1")).use { scenario ->
            // Line 1 towards Hôpital Nord starts at Parc des Lilas.
            waitForText("Parc des Lilas")
            // The peek (the direction picker) is subcomposed twice by the sheet: once measured, once shown.
            compose.onAllNodesWithText("Hôpital Nord", substring = true).onFirst().assertExists()

            // [0] is the first matching node; the click is expected to start StopActivity, which
            // the shadow records instead of launching.
            compose.onAllNodesWithText("Parc des Lilas")[0].performClick()
            scenario.onActivity {
                assertEquals(StopActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }

    /** PathMeasure measures for real only with native graphics. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDotRunsAlongTheLineFromItsStartToItsEnd() {
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "1")).use { scenario ->
            waitForText("Parc des Lilas")
            // Set by the getMapAsync callback once the main looper is idled below; map!! throws if
            // the callback never ran.
            var map: GoogleMap? = null
            // The test holds no reference to the MapView, so findMapView searches the window's
            // view tree for it.
            scenario.onActivity { findMapView(it.window.decorView)!!.getMapAsync { map = it } }
            shadowOf(Looper.getMainLooper()).idle()
            // Direction 1 (towards Hôpital Nord) has one path: one dot, drawn above the stops.
            val points = PolylinesDatabaseGateway().getPolylines(1).single().points
            // The dot is told from the stop markers by zIndex 1, and single throws on zero or
            // several such markers. At the start of the animation it sits on the path's first
            // point.
            assertNear(points.first(), map!!.markers.single { it.zIndex == 1f }.position)

            // The travel takes 5 s; then the dot fades out at the end of the line.
            compose.mainClock.advanceTimeBy(5_100)
            // Advancing Compose time moves the animation; idling the looper then lets the marker
            // updates it posts reach the map.
            shadowOf(Looper.getMainLooper()).idle()
            val dot = map!!.markers.single { it.zIndex == 1f }
            assertNear(points.last(), dot.position)
            // Only the start of the fade is checked, not the alpha it ends at.
            assertTrue(dot.alpha < 1f)
        }
    }

    @Test
    fun theCalendarButtonsMenuMovesTheDateOrOpensTheServiceCalendar() {
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "1")).use { scenario ->
            waitForText("Parc des Lilas")
            // Opens the Today menu, waits for the item and clicks its last matching node, so the
            // click still works when the text appears more than once. One second of Compose time
            // and an idle looper then let the menu act before the date is read.
            fun pick(item: String) {
                compose.onNodeWithContentDescription("Today").performClick()
                waitForText(item)
                compose.onAllNodesWithText(item).onLast().performClick()
                compose.mainClock.advanceTimeBy(1_000)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // onActivity runs the block on the main thread and returns after it, so date is set by
            // the time it is read.
            fun date(): Date {
                var date: Date? = null
                // ViewModelProvider(it) returns the activity's existing RouteViewModel, the one
                // the screen uses, not a new one.
                scenario.onActivity { date = ViewModelProvider(it)[RouteViewModel::class.java].uiState.date }
                return date!!
            }

            pick("Tomorrow")
            assertTrue(CalendarUtils.isSameDay(CalendarUtils.addDay(Date(), 1), date()))
            // Today comes after Tomorrow so the date is shown to move back, not merely to start on
            // today.
            pick("Today")
            assertTrue(CalendarUtils.isToday(date()))
            pick("Change date")
            // Change date must open CalendarServiceDialog without also opening the traffic sheet.
            scenario.onActivity {
                assertTrue(it.supportFragmentManager.findFragmentByTag("CalendarServiceDialog") is CalendarServiceDialog)
                assertEquals(null, it.supportFragmentManager.findFragmentByTag("TrafficPostBottomSheetDialogFragment"))
            }
        }
    }

    /** The dot's endless loop never lets Compose idle: the clock is driven by hand while waiting. */
    private fun waitForText(text: String) {
        // With autoAdvance off, each round of the condition moves the clock exactly one frame.
        // waitUntil fails after 10 s of real time if the text never appears.
        compose.mainClock.autoAdvance = false
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * 1e-5 degrees of latitude is about 1.1 m, which absorbs rounding between the path's points
     * and the marker's position.
     */
    private fun assertNear(expected: LatLng, actual: LatLng) {
        assertEquals(expected.latitude, actual.latitude, 1e-5)
        assertEquals(expected.longitude, actual.longitude, 1e-5)
    }

    /**
     * Depth-first search that returns the first MapView found, or null when the tree holds none;
     * callers then throw on !!.
     */
    private fun findMapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMapView(group.getChildAt(it)) } }

    @Test
    fun anUnknownLineCodeLeavesTheScreenEmpty() {
        // An unknown code must neither show any stop nor close the screen.
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "ZZ")).use { scenario ->
            compose.waitForIdle()
            // Fetching gives an empty list instead of failing, so zero here means no stop was
            // composed.
            assertEquals(0, compose.onAllNodesWithText("Parc des Lilas").fetchSemanticsNodes().size)
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }

    /** The line's menu isn't composed before the line is known: the date items go to the screen's view model. */
    @Test
    fun choosingTomorrowBeforeTheLineIsKnownMovesOnlyTheDate() {
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "ZZ")).use { scenario ->
            scenario.onActivity {
                // The view model is called directly, since no menu is composed for an unknown
                // line; its date is read back after each call.
                val viewModel = ViewModelProvider(it)[RouteViewModel::class.java]
                viewModel.onTomorrowMenuClick()
                assertTrue(CalendarUtils.isSameDay(CalendarUtils.addDay(Date(), 1), viewModel.uiState.date))
                viewModel.onTodayMenuClick()
                assertTrue(CalendarUtils.isToday(viewModel.uiState.date))
            }
        }
    }
}
