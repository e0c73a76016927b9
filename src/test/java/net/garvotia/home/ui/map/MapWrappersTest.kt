/*
 * Exercises the home map's marker wrappers and the park marker drawing, using a map created inside
 * a bare activity over the network in the shipped database. newMap builds a MapView, waits for its
 * map and sets the zoom. settle keeps advancing the main looper while background marker work
 * finishes. The station test compares markers and circles with gateway data. The park test calls
 * the builder's private draw methods by reflection on a recording canvas. The alert test checks
 * that stop alerts are matched to their own stop.
 */
package net.garvotia.home.ui.map

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.time.Duration
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.database.EquipmentsAreaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.ParkMarkerBuilder
import net.garvotia.home.ui.map.wrapper.BookmarkStopMapWrapper
import net.garvotia.home.ui.map.wrapper.StationMapWrapper
import net.garvotia.home.ui.map.wrapper.StopMapWrapper
import net.garvotia.parks.data.model.Park
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The home map's wrappers on the stand-in map, over the made-up network. */
@RunWith(HostRunner::class)
class MapWrappersTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The city area used by every query here, given as southwest corner then northeast corner, the
     * order LatLngBounds requires.
     */
    private val city = LatLngBounds(LatLng(46.49, 2.45), LatLng(46.54, 2.53))

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    private fun newMap(zoom: Float): GoogleMap {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mapView = MapView(activity, null)
        activity.setContentView(mapView)
        var map: GoogleMap? = null
        // map is set inside the callback, which the idle below lets run; the !! fails the test if
        // it never ran.
        mapView.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        // moveCamera takes effect immediately, so the zoom is already set when a wrapper reads it.
        map!!.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        return map!!
    }

    /** Lets the add-marker task's background pass and its queued main-thread work run, until [done]. */
    private fun settle(done: () -> Boolean) {
        // At most 400 rounds, each with 200 ms of looper time and 50 ms of real sleep, so about 20
        // s of wall time. A timeout returns quietly and leaves the assertions to fail.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            // The real sleep gives the background thread time to work; idling the looper does not
            // advance other threads.
            Thread.sleep(50)
        }
    }

    @Test
    fun stationsGetMarkersAndHeavyStationsTheirCircleWhenZoomedOut() {
        val map = newMap(8f)
        val stations = EquipmentsAreaDatabaseGateway().getEquipments(Equipment.Type.TYPE_STOP, city)
        assertTrue(stations.size > 10)

        // Held as the app holds its wrappers: the add-marker task is reachable only through it.
        val wrapper = StationMapWrapper(context, map)
        // addItems returns before any marker exists; markers appear only after the background work
        // and its main-thread posts, which is why settle follows.
        wrapper.addItems(stations)
        // Done once every wrapper item has a marker.
        settle { map.markers.size == wrapper.items.size }

        // Positions are compared as sets, so neither order nor duplicates matter.
        assertEquals(stations.map { it.position }.toSet(), map.markers.map { it.position }.toSet())
        // An item is detailed, with its circle, from zoom 16.5 - 2.5 × weight: at 8, from weight 4.
        assertEquals(
            stations.filter { it.weight!! >= 4f }.map { it.radius!!.toDouble() }.sorted(),
            map.circles.map { it.radius }.sorted()
        )
    }

    @Test
    fun aClosedParkIsLabelledAndFilledApartFromAnOpenOne() {
        // Each status is passed through both private draw methods onto a canvas that records
        // drawText strings and drawArc colors instead of drawing them.
        val builder = ParkMarkerBuilder(context)
        fun draw(status: Park.Status): Pair<List<String>, List<Int>> {
            // Spaces equal capacity, so an open park's text is the plural form for 320 spaces.
            val park = Park(1, "P+R Parc des Lilas", status = status, capacity = 320, spaces = 320, completeLevel = 0,
                timestamp = Date(), latitude = 46.5035, longitude = 2.4655)
            val texts = mutableListOf<String>()
            val fills = mutableListOf<Int>()
            val canvas = object : Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
                override fun drawArc(oval: RectF, start: Float, sweep: Float, useCenter: Boolean, paint: Paint) { fills += paint.color }
            }
            for (name in listOf("drawDetailedContent", "drawDefaultContent")) {
                // The draw methods are private and take a Void second argument, so they are
                // reached by reflection with null for it; if a method is renamed or its parameters
                // change, this throws NoSuchMethodException.
                ParkMarkerBuilder::class.java.getDeclaredMethod(name, Park::class.java, Void::class.java, Canvas::class.java, RectF::class.java)
                    .apply { isAccessible = true }.invoke(builder, park, null, canvas, RectF(0f, 0f, 400f, 40f))
            }
            // Texts and fills from both methods go into the same lists, so each list holds
            // everything the two methods drew.
            return texts to fills
        }

        // An open park draws one text, its count of free spaces, and one arc in the park
        // background color; a closed park draws the closed label and the closed color.
        assertEquals(listOf(context.resources.getQuantityString(R.plurals.ui_parks_availableSpaces, 320, 320)) to
            listOf(ContextCompat.getColor(context, R.color.parkBackground)), draw(Park.Status.OPEN))
        assertEquals(listOf(context.getString(R.string.ui_parks_status_closed)) to
            listOf(ContextCompat.getColor(context, R.color.parkClosedBackground)), draw(Park.Status.CLOSED))
    }

    @Test
    fun aLineWideAlertLeavesTheStopAlertsOnTheirStops() {
        val map = newMap(15f)
        // The first stop inside the city box; its route code, stop code and name tie the stop
        // alert to it.
        val stop = StopsDatabaseGateway().getStops(city).first()
        val lineWide = Alert(type = Alert.Type.FORECAST, id = "f1", title = "Line 1 diverted",
            entities = listOf(AlertEntity(agencyCode = "1", routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")))
        // The line-wide alert names no stop, while this one names the stop.
        val atStop = Alert(type = Alert.Type.INSTANT, id = "i1", tag = Alert.Tag.CROWD_HEAVY, dateStart = Date(),
            entities = listOf(AlertEntity(routeCode = stop.routeCode, stopCode = stop.stopCode, stopLabel = stop.name)))

        val stopWrapper = StopMapWrapper(context, map)
        stopWrapper.setAlerts(listOf(lineWide, atStop))
        // Looking up by stop code returns the stop alert, not the line-wide one.
        assertEquals(atStop, stopWrapper.getAlert(stop.stopCode))

        val bookmarkWrapper = BookmarkStopMapWrapper(context, map)
        bookmarkWrapper.setTraffics(listOf(lineWide, atStop))
        // The bookmark wrapper still finds a traffic entry for the stop when it is given both
        // alerts.
        assertNotNull(bookmarkWrapper.getTraffic(stop))
    }
}
