/*
 * Places station markers, plus a circle when the station is selected or the zoom is high enough,
 * and uses StopMarkerCache to prebuild marker data. The detailed marker is chosen only once the
 * cache has the station's id, unless the station is selected. A station whose cache entry is
 * missing gets a plain marker first and is upgraded on a later run.
 */
package net.garvotia.home.ui.map.task

import com.google.android.gms.maps.GoogleMap
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.cache.StopMarkerCache
import net.garvotia.home.ui.map.wrapper.MapWrapper

class StationAddMarkerTask<T: Equipment>(
    map: GoogleMap,
    private val mapWrapper: MapWrapper<T>,
    private val stopMarkerCache: StopMarkerCache<T>?,
    items: List<T>,
) : AddMarkerTask<T>(map, items, needsZoomUpdates = false) {

    init {
        // Prebuilding starts as soon as the task is created, on the cache's own thread, in
        // parallel with this task.
        stopMarkerCache?.addAll(items)
    }

    override fun doInBackground(item: T): AddMarkerResult<T>? {
        val markerMinimumZoom = mapWrapper.getItemZoom(item)
        val zoomEnabled = mapWrapper.getMapZoom() >= markerMinimumZoom
        // When there is no cache, every item counts as ready for the detailed marker.
        val hasCachedInfo = stopMarkerCache == null || item.id in stopMarkerCache
        val detailed = mapWrapper.isDetailed(item.id)
        val selected = mapWrapper.isSelected(item.id)
        // A station is treated as new only if it is in the visible region and not yet on the map,
        // so off-screen new stations can still be skipped.
        val needsUpdate = mapWrapper.isInVisibleRegion(item) && !mapWrapper.contains(item)
        val needsCircle = selected || zoomEnabled

        @Suppress("KotlinConstantConditions")
        if (!needsUpdate && (selected || detailed == zoomEnabled) && (!selected || detailed)) {
            return null
        } else {
            return AddMarkerResult<T>().also { addMarkerResult ->

                addMarkerResult.item = item
                if (needsCircle) {
                    addMarkerResult.circleOptions = mapWrapper.getCircle(item)
                }
                if (selected || (hasCachedInfo && zoomEnabled)) {
                    addMarkerResult.markerOptions = mapWrapper.getDetailedMarker(item)
                    mapWrapper.setDetailed(item.id, true)
                } else {
                    addMarkerResult.markerOptions = mapWrapper.getMarker(item)
                    mapWrapper.setDetailed(item.id, false)
                }
            }
        }
    }

    override fun doInForeground(result: AddMarkerResult<T>) {
        if (isStopped) return

        val equipment = result.item!!
        mapWrapper.removeMarker(equipment)
        val marker = addMarker(result.markerOptions!!)
        mapWrapper.registerMarker(marker, equipment)

        // The circle is always cleared, then re-added only when this result carries one, so
        // zooming out removes it.
        mapWrapper.removeCircle(equipment)
        if (result.circleOptions != null) {
            val circle = addCircle(result.circleOptions!!)
            mapWrapper.registerCircle(circle, equipment)
        }
    }

}
