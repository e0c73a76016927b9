/*
 * Base for tasks whose background step turns each item into an AddMarkerResult and whose
 * foreground step, run on the main looper, applies it to the GoogleMap through the protected
 * helpers, which touch the map and so need that thread.
 */
package net.garvotia.home.domain.task

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

abstract class AddMarkerTask<T>(
    private val map: GoogleMap,
    items: Iterable<T>,
    protected val needsZoomUpdates: Boolean = false,
) : AsyncUITask<Iterable<T>, T, AddMarkerResult<T>>(items) {

    protected fun addMarker(options: MarkerOptions): Marker {
        // A null return from the map is forced through !!, so it throws NullPointerException here.
        return map.addMarker(options)!!
    }

    protected fun addCircle(options: CircleOptions): Circle {
        return map.addCircle(options)
    }

    /**
     * Read from the camera on every access, never cached.
     */
    protected val zoom: Float
        get() = map.cameraPosition.zoom
}
