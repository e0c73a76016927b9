/*
 * Draws the stops of a route as markers coloured by whether each stop is reachable, with a
 * headsign shape for stops whose stepStyle is not zero. It also builds alert markers for stops
 * named in alerts. setColor creates four bitmaps and their descriptors; the simple markers use the
 * descriptors and the label builder reuses the bitmaps through its lambda. setReachableStops and
 * setAlerts replace the state these choices read, so only markers built after those calls reflect
 * them.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.ColorInt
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

class StopMapWrapper @JvmOverloads constructor(
    context: Context,
    map: GoogleMap,
    nextColor: Int = Color.BLACK,
    previousColor: Int = Color.GRAY
) : MapWrapper<Stop>(map) {

    /**
     * The lambda reads reachableStops and the bitmaps each time the builder calls it, so it
     * follows later setColor and setReachableStops calls.
     */
    private val markerBuilder = SimpleStopMarkerBuilder(context) { item ->
        if (item.stepStyle != 0) {
            if (reachableStops.contains(item)) nextHeadsignMarkerBitmap
            else previousHeadsignMarkerBitmap
        } else {
            if (reachableStops.contains(item)) nextMarkerBitmap
            else previousMarkerBitmap
        }
    }

    private val reachableStops = mutableListOf<Stop>()
    private val alerts = mutableListOf<Alert>()
    /**
     * Maps a stop code to an alert. When several alerts name the same stop code, the last one
     * iterated wins.
     */
    private val alertsByStopCode = mutableMapOf<String, Alert>()
    /**
     * Only setColor assigns these eight fields, and init calls it, so all eight are set before
     * construction ends.
     */
    private lateinit var nextStopMarkerIcon: BitmapDescriptor
    private lateinit var nextMarkerBitmap: Bitmap
    private lateinit var nextHeadsignMarkerIcon: BitmapDescriptor
    private lateinit var nextHeadsignMarkerBitmap: Bitmap
    private lateinit var previousStopMarkerIcon: BitmapDescriptor
    private lateinit var previousMarkerBitmap: Bitmap
    private lateinit var previousHeadsignMarkerIcon: BitmapDescriptor
    private lateinit var previousHeadsignMarkerBitmap: Bitmap

    init {
        setColor(context, nextColor, previousColor)
    }

    /**
     * Entities with no list or no stop code add nothing to the lookup. The full alert list is kept
     * separately.
     */
    fun setAlerts(alerts: Collection<Alert>) {
        this.alerts.replaceAll(alerts)
        alertsByStopCode.clear()

        alerts.forEach { alert ->
            alert.entities
                ?.forEach { entity -> entity.stopCode?.let { alertsByStopCode[it] = alert } }
        }
    }

    fun getAlert(stopCode: String): Alert? {
        return alertsByStopCode[stopCode]
    }

    /**
     * Membership checks use Stop equality in a list scan, so each marker check is linear in the
     * number of reachable stops.
     */
    fun setReachableStops(stops: Collection<Stop>) {
        reachableStops.clear()
        reachableStops.addAll(stops)
    }

    fun setColor(context: Context, @ColorInt nextColor: Int, @ColorInt previousColor: Int) {
        nextMarkerBitmap = MapUtils.createMarkerBitmap(context, nextColor)
        nextStopMarkerIcon = BitmapDescriptorFactory.fromBitmap(nextMarkerBitmap)
        previousMarkerBitmap = MapUtils.createMarkerBitmap(context, previousColor)
        previousStopMarkerIcon = BitmapDescriptorFactory.fromBitmap(previousMarkerBitmap)

        nextHeadsignMarkerBitmap = MapUtils.createHeadsignMarkerBitmap(context, nextColor)
        nextHeadsignMarkerIcon = BitmapDescriptorFactory.fromBitmap(nextHeadsignMarkerBitmap)
        previousHeadsignMarkerBitmap = MapUtils.createHeadsignMarkerBitmap(context, previousColor)
        previousHeadsignMarkerIcon = BitmapDescriptorFactory.fromBitmap(previousHeadsignMarkerBitmap)
    }

    /**
     * Returns null when no alert matches the stop's code. Otherwise it returns an alert marker
     * with no name label.
     */
    fun getAlert(item: Stop): MarkerOptions? {
        val alert = alertsByStopCode[item.stopCode] ?: return null
        val simpleMarker = markerBuilder.createMarker(null, item, alert)
        return MarkerOptions()
            .position(item.position)
            .icon(simpleMarker.bitmapDescriptor)
            .anchor(simpleMarker.alignmentX, simpleMarker.alignmentY)
    }

    /**
     * Always returns the next-colour icon whatever the reachable list holds; getMarker chooses by
     * reachability instead.
     */
    override fun getMarkerIcon(item: Stop): BitmapDescriptor =
        if (item.stepStyle != 0) nextHeadsignMarkerIcon else nextStopMarkerIcon

    /**
     * stepStyle 2 shows from zoom 1; every other style needs zoom 15.
     */
    override fun getItemZoom(item: Stop): Float =
        if (item.stepStyle == 2) 1f else 15f

    override fun getId(item: Stop): Long = item.stopId

    override fun getLatitude(item: Stop): Double = item.latitude
    override fun getLongitude(item: Stop): Double = item.longitude

    override fun getDetailedMarker(item: Stop): MarkerOptions {
        val marker = markerBuilder.createMarker(item.name, item, alertsByStopCode[item.stopCode])
        return MarkerOptions()
            .position(item.position)
            .icon(marker.bitmapDescriptor)
            .anchor(marker.alignmentX, marker.alignmentY)
    }

    /**
     * stepStyle picks the headsign or plain shape, and reachableStops picks the next or previous
     * colour. For example, a stepStyle 1 stop missing from the list gets
     * previousHeadsignMarkerIcon.
     */
    override fun getMarker(item: Stop): MarkerOptions {
        val marker = if (item.stepStyle != 0) {
            if (reachableStops.contains(item)) nextHeadsignMarkerIcon
            else previousHeadsignMarkerIcon
        } else {
            if (reachableStops.contains(item)) nextStopMarkerIcon
            else previousStopMarkerIcon
        }
        return MarkerOptions()
            .position(item.position)
            .icon(marker)
            .anchor(0.5f, 0.5f)
    }

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<Stop>,
        value: Boolean
    ): AddMarkerTask<Stop> = StopAddMarkerTask(map, this, items)
}
