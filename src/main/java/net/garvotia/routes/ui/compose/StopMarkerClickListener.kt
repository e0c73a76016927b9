/*
 * Marker callback that ignores the marker passed in and passes its stored stop to onStopClick.
 */
package net.garvotia.routes.ui.compose

import com.google.android.gms.maps.model.Marker

import net.garvotia.stops.data.model.Stop

private class StopMarkerClickListener(
    private val onStopClick: (Stop) -> Unit,
    private val stop: Stop,
) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        onStopClick(stop)
    }
}
