/*
 * Checks two behaviours of MapController. Callbacks passed to getMapAsync are held until the
 * MapView is attached and laid out, and a callback registered after that receives the same
 * GoogleMap. saveMapPosition captures the camera so that restoreMapPosition can return to it after
 * a later move.
 */
package net.garvotia.core.domain

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import net.garvotia.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class MapControllerTest {

    /**
     * Runs every task queued on the main looper, so posted map work completes before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun readyCallbacksWaitForTheLaidOutMap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mapView = MapView(activity, null)
        val controller = MapController(mapView)
        var ready: GoogleMap? = null
        controller.getMapAsync { ready = it }
        idle()
        // The MapView is not in a window yet, so the callback must not have fired.
        assertNull(ready)

        activity.setContentView(FrameLayout(activity).apply { addView(mapView) })
        idle()
        assertSame(controller.googleMap, ready)

        var late: GoogleMap? = null
        controller.getMapAsync { late = it }
        // No idle here, because once the map exists the callback must run at once.
        assertSame(ready, late)
    }

    @Test
    fun savedPositionIsRestored() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mapView = MapView(activity, null)
        activity.setContentView(mapView)
        val controller = MapController(mapView)
        idle()

        controller.moveCamera(LatLng(47.21, -1.55), 14f)
        controller.saveMapPosition()
        // A second move, to 47.30, -1.40 at zoom 12, gives the restore a different position to
        // undo.
        controller.moveCamera(LatLng(47.30, -1.40), 12f)
        controller.restoreMapPosition()

        val camera = controller.googleMap!!.cameraPosition
        assertEquals(47.21, camera.target.latitude, 1e-9)
        assertEquals(-1.55, camera.target.longitude, 1e-9)
        assertEquals(14f, camera.zoom)
    }
}
