package net.garvotia.home.ui.map

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.time.Duration
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.database.EquipmentsAreaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.wrapper.ParkMapWrapper
import net.garvotia.home.ui.map.wrapper.StationMapWrapper
import net.garvotia.parks.data.model.Park
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home map's wrappers on the stand-in map, over the made-up network. */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapWrappersTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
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
        mapView.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        map!!.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        return map!!
    }

    /** Lets the add-marker task's background pass and its queued main-thread work run, until [done]. */
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun stationsGetMarkersAndHeavyStationsTheirCircleWhenZoomedOut() {
        val map = newMap(8f)
        val stations = EquipmentsAreaDatabaseGateway().getEquipments(Equipment.Type.TYPE_STOP, city)
        assertTrue(stations.size > 10)

        StationMapWrapper(context, map).addItems(stations)
        settle { map.markers.size == stations.size }

        assertEquals(stations.map { it.position }.toSet(), map.markers.map { it.position }.toSet())
        // An item is detailed, with its circle, from zoom 16.5 - 2.5 × weight: at 8, from weight 4.
        assertEquals(
            stations.filter { it.weight!! >= 4f }.map { it.radius!!.toDouble() }.sorted(),
            map.circles.map { it.radius }.sorted()
        )
    }

    @Test
    fun aClosedParkIsFilledApartFromAnOpenOne() {
        val map = newMap(12f)
        val equipment = Equipment(1, Equipment.Type.TYPE_PARK, "P+R Parc des Lilas", 46.5035, 2.4655)
        fun dotCentre(status: Park.Status): Int {
            val wrapper = ParkMapWrapper(context, map)
            wrapper.setEquipments(listOf(Park(1, equipment.name, status = status, capacity = 320, spaces = 320,
                completeLevel = 0, timestamp = Date(), latitude = equipment.latitude, longitude = equipment.longitude)))
            val bitmap = BitmapDescriptor::class.java.getDeclaredField("bitmap")
                .apply { isAccessible = true }.get(wrapper.getMarker(equipment).icon) as Bitmap
            return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        }

        assertEquals(ContextCompat.getColor(context, R.color.parkBackground), dotCentre(Park.Status.OPEN))
        assertEquals(ContextCompat.getColor(context, R.color.parkClosedBackground), dotCentre(Park.Status.CLOSED))
    }
}
