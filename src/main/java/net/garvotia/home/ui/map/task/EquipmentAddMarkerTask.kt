/*
 * Chooses a detailed or plain marker for each equipment item from the map zoom and the selection
 * state. Items whose shown state already matches are skipped, and the rest get a new marker that
 * fades in. The decision runs in doInBackground and the map change in doInForeground.
 */
package net.garvotia.home.ui.map.task

import com.google.android.gms.maps.GoogleMap
import net.garvotia.core.domain.MapUtils
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.wrapper.MapWrapper

/**
 * Asynchronous task to add a marker on the map for an [Equipment].
 *
 * @param map                the map to update.
 * @param items              the items.
 * @param mapWrapper         the map wrapper.
 * @param needsZoomUpdates   true if the marker needs to be removed / added when zoom changes.
 */
class EquipmentAddMarkerTask(
    map: GoogleMap,
    items: Iterable<Equipment>,
    private val mapWrapper: MapWrapper<Equipment>,
    needsZoomUpdates: Boolean
) : AddMarkerTask<Equipment>(map, items, needsZoomUpdates) {

    private var mapZoom = 0f

    override fun onPreExecute() {
        // The zoom is captured once before work starts, so every item in this run is judged
        // against the same value.
        this.mapZoom = zoom
    }

    override fun doInBackground(item: Equipment): AddMarkerResult<Equipment>? {
        val markerMinimumZoom = mapWrapper.getItemZoom(item)
        val zoomEnabled = mapZoom >= markerMinimumZoom
        val detailed = mapWrapper.isDetailed(item.id)
        val selected = mapWrapper.isSelected(item.id)
        val isNew = !mapWrapper.contains(item)

        // An item is skipped only when zoom updates aren't forced, it is already on the map, and
        // its detail flag already fits: selected items must be detailed, unselected ones must have
        // detailed equal to zoomEnabled. For example, unselected, zoomEnabled true and detailed
        // false gives a result that upgrades the item to detailed.
        if (!needsZoomUpdates && !isNew && (selected || detailed == zoomEnabled) && (!selected || detailed)) {
            return null
        } else {
            return AddMarkerResult<Equipment>().also { addMarkerResult ->

                addMarkerResult.item = item
                if (selected || zoomEnabled) {
                    addMarkerResult.markerOptions = mapWrapper.getDetailedMarker(item)
                    // The detail flag is set here on the background step, before the new marker is
                    // actually on the map.
                    mapWrapper.setDetailed(item.id, true)
                } else {
                    addMarkerResult.markerOptions = mapWrapper.getMarker(item)
                    mapWrapper.setDetailed(item.id, false)
                }
            }
        }
    }

    override fun doInForeground(result: AddMarkerResult<Equipment>) {
        if (isStopped) return

        val station = result.item!!
        // The old marker for the item is removed before the replacement is registered, so each
        // item keeps one marker.
        mapWrapper.removeMarker(station)

        val marker = addMarker(result.markerOptions!!)
        mapWrapper.registerMarker(marker, station)
        MapUtils.fadeInMarker(marker)
    }
}
