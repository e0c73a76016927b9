/*
 * Builds map markers for bookmarked stops: a round icon coloured from the stop's backColor, a
 * detailed marker carrying the stop name, and a separate traffic marker only for stops that an
 * alert names by stop code. setTraffics rebuilds the stop-code index that getTraffic and
 * getDetailedMarker read, so until it runs no stop has traffic. Adding markers goes to a
 * StopAddMarkerTask.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions

import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.MapUtils
import net.garvotia.core.domain.replaceAll
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.builder.SimpleStopMarkerBuilder
import net.garvotia.home.ui.map.task.StopAddMarkerTask
import net.garvotia.stops.data.model.Stop

class BookmarkStopMapWrapper(private val context: Context, map: GoogleMap) : MapWrapper<Stop>(map) {

    /**
     * The lambda draws the base bitmap from the backColor of the item it receives, using the same
     * MapUtils call as getMarkerIcon.
     */
    private val markerBuilder: SimpleStopMarkerBuilder = SimpleStopMarkerBuilder(context) {
        MapUtils.createMarkerBitmap(context, it.backColor)
    }

    private val alerts = mutableListOf<Alert>()
    /**
     * When several alerts name the same stop code, the last one in the collection wins because
     * later puts overwrite earlier ones.
     */
    private val trafficsByStopCode = mutableMapOf<String, Alert>()

    fun setTraffics(alerts: Collection<Alert>) {
        this.alerts.replaceAll(alerts)
        // Clearing before refilling stops codes from alerts that are no longer passed from keeping
        // their marker; alerts with null entities and entities with a null stopCode are skipped.
        trafficsByStopCode.clear()
        alerts.forEach { alert ->
            alert.entities?.forEach { entity ->
                entity.stopCode?.let { trafficsByStopCode[it] = alert }
            }
        }
    }

    override fun getMarker(item: Stop) = MarkerOptions()
        .position(item.position)
        .icon(getMarkerIcon(item))
        .anchor(0.5f, 0.5f)

    override fun getTraffic(item: Stop): MarkerOptions? {
        // A stop with no alert gets no traffic marker at all.
        val traffic = trafficsByStopCode[item.stopCode] ?: return null
        // Passes no name, unlike getDetailedMarker, so only the traffic styling and the builder's
        // own anchor are used.
        val markerResult = markerBuilder.createMarker(null, item, traffic)

        return MarkerOptions()
            .position(item.position)
            .icon(markerResult.bitmapDescriptor)
            .anchor(markerResult.alignmentX, markerResult.alignmentY)
    }

    override fun getDetailedMarker(item: Stop): MarkerOptions {
        // The traffic may be null here, and the detailed marker is still built.
        val traffic = trafficsByStopCode[item.stopCode]
        val markerResult = markerBuilder.createMarker(item.name, item, traffic)

        return MarkerOptions()
            .position(item.position)
            .icon(markerResult.bitmapDescriptor)
            .anchor(markerResult.alignmentX, markerResult.alignmentY)
    }

    override fun getId(item: Stop): Long = item.stopId
    override fun getMarkerIcon(item: Stop): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
        MapUtils.createMarkerBitmap(context, item.backColor)
    )

    override fun getItemZoom(item: Stop): Float = if (item.stepStyle == 2) 1f else 15f

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<Stop>,
        clustered: Boolean
    ): AddMarkerTask<Stop> {
        // The clustered flag is not passed on to the stop task.
        return StopAddMarkerTask(map, this, items)
    }

    override fun getLatitude(item: Stop): Double = item.latitude

    override fun getLongitude(item: Stop): Double = item.longitude
}
