/*
 * Builds the ordered list of stops a rider passes from an origin stop to a destination. It prefers
 * the next scheduled trip found by the database gateway and otherwise uses a static route path
 * that contains both stops. Either list is then trimmed to the span from origin to destination,
 * with both ends included.
 */
package net.garvotia.triptracker.data

import android.content.Context
import net.garvotia.routes.data.RoutePolylinesLoader
import net.garvotia.routes.data.model.TripStop
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.database.TripsDatabaseGateway
import timber.log.Timber
import java.util.Date

class TripsRepository {
    private val tripsDatabaseGateway: TripsDatabaseGateway = TripsDatabaseGateway()

    fun getTripStops(context: Context, originStop: Stop, destinationTripStop: TripStop): List<TripStop> {
        Timber.d("getTripStops $originStop → $destinationTripStop")

        // The lookup is keyed on origin, destination and the origin's direction code; a null
        // result sends the method to the static path branch.
        val tripId = tripsDatabaseGateway.findNextTripId(
            originStopId = originStop.stopId,
            destinationStopId = destinationTripStop.id,
            directionCode = originStop.directionCode,
        )
        Timber.d("> nextTripId =$tripId")

        val tripStops = if (tripId == null) {
            // No scheduled trip found: fall back to the route's static paths
            val polylines = RoutePolylinesLoader(context).buildPolylines(0, 0, 0, originStop.directionId)

            val path = polylines.first { line ->
                line.stops.any { it.id == originStop.stopId } && line.stops.any { it.id == destinationTripStop.id }
            }
            path.stops
        } else {
            // The current time is the departure reference, and the order argument is one below the
            // origin stop's order.
            tripsDatabaseGateway.getNextStops(tripId, stopDeparture = Date(), order = originStop.order - 1)
        }

        val indexOriginStop = tripStops.indexOfFirst { it.id == originStop.stopId }
        val indexDestinationStop = tripStops.indexOfFirst { it.id == destinationTripStop.id }
        // subList's end is exclusive, so the +1 keeps the destination: for stops [A, B, C, D] with
        // origin B (index 1) and destination D (index 3), subList(1, 4) returns [B, C, D].
        return tripStops.subList(indexOriginStop, indexDestinationStop + 1)
    }
}
