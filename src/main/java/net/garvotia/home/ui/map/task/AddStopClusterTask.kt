/*
 * Places one marker per StopCluster, using an icon drawn from the cluster name. The icon is built
 * in doInBackground and the marker is placed in doInForeground. Zoom changes do not re-run it.
 */
package net.garvotia.home.ui.map.task

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.core.domain.MapUtils
import net.garvotia.home.domain.task.AddMarkerResult
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.wrapper.MapWrapper
import net.garvotia.stations.data.model.StopCluster

class AddStopClusterTask(
    private val context: Context,
    map: GoogleMap,
    private val mapWrapper: MapWrapper<StopCluster>,
    items: Iterable<StopCluster>
) : AddMarkerTask<StopCluster>(map, items, needsZoomUpdates = false) {

    override fun doInBackground(item: StopCluster): AddMarkerResult<StopCluster> {
        return AddMarkerResult<StopCluster>().also { addMarkerResult ->

            val icon = MapUtils.createMarker(context, item.name)
            addMarkerResult.item = item
            addMarkerResult.markerOptions = MarkerOptions()
                .position(item.position)
                .icon(icon)
                .anchor(0.5f, 0.5f)
        }
    }

    override fun doInForeground(result: AddMarkerResult<StopCluster>) {
        // Results that arrive after the task is stopped are dropped without touching the map.
        if (isStopped) return

        val station = result.item!!
        // Any marker already registered for this cluster is removed first, so re-running the task
        // does not stack duplicates.
        mapWrapper.removeMarker(station)

        val marker = addMarker(result.markerOptions!!)
        mapWrapper.registerMarker(marker, station)

    }

}
