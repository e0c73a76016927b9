/*
 * Places stop markers, choosing detailed markers when the stop is selected or the zoom is high
 * enough, and a plain marker plus a traffic marker otherwise. The choice is made in doInBackground
 * from the map zoom and wrapper state, keyed by stopId. It is applied in doInForeground, which
 * also records the detail flag.
 */
package net.garvotia.home.ui.map.task

import com.google.android.gms.maps.GoogleMap
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.wrapper.MapWrapper
import net.garvotia.stops.data.model.Stop

/**
 * Asynchronous task to add a marker on the map for a [Stop].
 *
 * @param map                the map to update.
 * @param items              the items.
 * @param mapWrapper         the map wrapper.
 */
class StopAddMarkerTask<T: Stop>(
    map: GoogleMap,
    private val mapWrapper: MapWrapper<T>,
    items: List<T>,
) : AddMarkerTask<T>(map, items, needsZoomUpdates = false) {


    override fun doInBackground(item: T): AddMarkerResult<T>? {
        val markerMinimumZoom = mapWrapper.getItemZoom(item)
        val zoomEnabled = mapWrapper.getMapZoom() >= markerMinimumZoom
        val detailed = mapWrapper.isDetailed(item.stopId)
        val selected = mapWrapper.isSelected(item.stopId)
        val isNew = !mapWrapper.contains(item)

        @Suppress("KotlinConstantConditions")
        if (!isNew && (selected || detailed == zoomEnabled) && (!selected || detailed)) {
            return null
        } else {
            return AddMarkerResult<T>().also { addMarkerResult ->

                addMarkerResult.item = item
                if (selected || zoomEnabled) {
                    addMarkerResult.markerOptions = mapWrapper.getDetailedMarker(item)
                    // Unlike the equipment tasks, the flag is carried in the result and stored
                    // only when the marker is placed.
                    addMarkerResult.detailed = true
                } else {
                    // The traffic marker is built only for the plain case.
                    addMarkerResult.trafficOptions = mapWrapper.getTraffic(item)
                    addMarkerResult.markerOptions = mapWrapper.getMarker(item)
                    addMarkerResult.detailed = false
                }
            }
        }
    }

    override fun doInForeground(item: AddMarkerResult<T>) {
        if (isStopped) return

        val station = item.item!!
        mapWrapper.removeMarker(station)
        val marker = addMarker(item.markerOptions!!)
        mapWrapper.registerMarker(marker, station)
        // The flag is keyed by mapWrapper.getId here, whereas the checks above use stopId
        // directly.
        mapWrapper.setDetailed(mapWrapper.getId(station), item.detailed)

        if (item.trafficOptions != null) {
            // The traffic marker is a second, separately registered marker on top of the stop
            // marker.
            val traffic = addMarker(item.trafficOptions!!)
            mapWrapper.registerTraffic(traffic, station)
        }
    }

}
