/*
 * Shows stop clusters as markers whose icon is drawn from the cluster name. The simple and
 * detailed forms are the same marker, and added clusters go to AddStopClusterTask.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.core.domain.MapUtils
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.task.AddStopClusterTask
import net.garvotia.stations.data.model.StopCluster

class StopClustersMapWrapper(private val context: Context, map: GoogleMap) :
    MapWrapper<StopCluster>(map) {
    /**
     * Builds a new descriptor on every call; nothing is cached.
     */
    override fun getMarkerIcon(item: StopCluster): BitmapDescriptor =
        MapUtils.createMarker(context, item.name)

    /**
     * A threshold of 0 places no zoom limit on clusters.
     */
    override fun getItemZoom(item: StopCluster): Float = 0f

    override fun getId(item: StopCluster): Long = item.id

    override fun getLatitude(item: StopCluster): Double = item.latitude
    override fun getLongitude(item: StopCluster): Double = item.longitude

    /**
     * Same as the simple marker, so switching a cluster to detailed changes nothing on screen.
     */
    override fun getDetailedMarker(item: StopCluster): MarkerOptions {
        return getMarker(item)
    }

    override fun getMarker(item: StopCluster): MarkerOptions {
        return MarkerOptions()
            .position(item.position)
            .icon(getMarkerIcon(item))
            .anchor(0.5f, 0.5f)
    }

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<StopCluster>,
        value: Boolean
    ): AddMarkerTask<StopCluster> = AddStopClusterTask(context, map, this, items)
}
