package net.garvotia.routes.data

import android.content.Context
import com.google.android.gms.maps.model.PolylineOptions
import net.garvotia.data.model.TripPath
import net.garvotia.routes.data.database.PolylinesDatabaseGateway
import net.garvotia.triptracker.data.database.TripsDatabaseGateway

/**
 * Builds the paths of a direction, each with the stops it serves in their order.
 */
class RoutePolylinesLoader(private val context: Context) {

    private val polylinesDatabaseGateway = PolylinesDatabaseGateway()
    private val tripsDatabaseGateway = TripsDatabaseGateway()

    /**
     * The path is drawn in [color], [width] dp wide, over a border in [borderColor] 2 dp wider on
     * each side. A stop belongs to a path when the bit of its order is set in the path's stops
     * mask.
     */
    fun buildPolylines(color: Int, borderColor: Int, width: Int, directionId: Long): List<TripPath> {
        val density = context.resources.displayMetrics.density
        val stops = tripsDatabaseGateway.getStops(directionId)
        return polylinesDatabaseGateway.getPolylines(directionId).map { polyline ->
            TripPath().apply {
                this.stops = stops.filter { polyline.stopsMask[it.order - 1] }
                pathOptions = PolylineOptions().addAll(polyline.points).color(color).width(width * density)
                pathBorderOptions = PolylineOptions().addAll(polyline.points).color(borderColor).width((width + 4) * density)
            }
        }
    }
}
