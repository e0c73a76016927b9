/*
 * Shows the stops of one route on a GoogleMap, with every marker drawn in the route's back color.
 * Plain markers use one of two icons built once in init and chosen by the stop's step style. The
 * detailed marker for a selected stop loads the stop's equipment from the database and takes its
 * bitmap and anchor from a StopMarkerCache. Ids and positions come straight from Stop fields, and
 * marker insertion is handed to a StopAddMarkerTask.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.MapUtils
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.StopMarkerBuilder
import net.garvotia.home.ui.map.cache.StopMarkerCache
import net.garvotia.home.ui.map.task.StopAddMarkerTask
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop
import timber.log.Timber

/**
 * Wrapper for [Stop]s of a [Route] on the [GoogleMap].
 */
class RouteStopsMapWrapper(context: Context, map: GoogleMap, route: Route) : MapWrapper<Stop>(map) {

    private val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
    private val markerIcon: BitmapDescriptor
    private val headsignMarkerIcon: BitmapDescriptor
    private val stopMarkerCache: StopMarkerCache<Equipment>

    init {
        val stopMarkerBuilder = StopMarkerBuilder<Equipment>(context, false)
        stopMarkerBuilder.stopsColor = route.backColor
        stopMarkerCache = StopMarkerCache(stopMarkerBuilder, route)

        this.markerIcon = MapUtils.createMarker(context, route.backColor)
        this.headsignMarkerIcon = MapUtils.createHeadsignMarker(context, route.backColor)
    }

    override fun getMarkerIcon(item: Stop): BitmapDescriptor {
        // A nonzero step style gets the headsign icon and zero gets the plain one.
        return if (item.stepStyle != 0) headsignMarkerIcon else markerIcon
    }

    override fun getItemZoom(item: Stop): Float {
        // Step style 2 gives zoom 12; any other value gives 15.
        return if (item.stepStyle == 2) 12f else 15f
    }

    override fun getId(item: Stop) = item.stopId

    override fun getLatitude(item: Stop) = item.latitude

    override fun getLongitude(item: Stop) = item.longitude

    override fun getDetailedMarker(item: Stop): MarkerOptions {
        Timber.d("getDetailedMarker ${item.hashCode()}")

        // The database lookup runs on the calling thread, and the !! throws if no stop equipment
        // has that id.
        val equipment = equipmentsDatabaseGateway.getById(item.equipmentId, Equipment.Type.TYPE_STOP)!!
        val markerResult = stopMarkerCache.getOrCreate(equipment)

        return MarkerOptions().apply {
            position(item.position)

            icon(markerResult.bitmapDescriptor)
            anchor(markerResult.alignmentX, markerResult.alignmentY)
        }
    }

    /**
     * The plain icon is centred on the stop's position.
     */
    override fun getMarker(item: Stop) = MarkerOptions()
            .position(item.position)
            .icon(getMarkerIcon(item))
            .anchor(0.5f, 0.5f)

    /**
     * The shouldAnimateInsertion flag is not passed on to StopAddMarkerTask.
     */
    override fun createAddMakerTask(map: GoogleMap,
                                    items: List<Stop>,
                                    shouldAnimateInsertion: Boolean)
            = StopAddMarkerTask(map, this, items)

    companion object
}
