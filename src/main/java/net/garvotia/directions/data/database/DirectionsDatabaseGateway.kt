package net.garvotia.directions.data.database

import android.database.Cursor
import java.util.Date
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.directions.data.model.Direction

class DirectionsDatabaseGateway :
    AbstractDatabaseGateway<Direction>("directions") {

    /**
     * Query the list of [Direction] of the given [day] for the specified [routeId].
     */
    fun getCursor(day: Date, routeId: Long): Cursor? {
        val date = day.formatDate()
        // The caller owns the returned cursor and must close it. It runs the same query as
        // getDirections but leaves the rows unmapped.
        return queryFile(
            "select_directions_by_date.sql",
            "@routeId", routeId,
            "@date", date,
        )
    }

    /**
     * Query the list of [Direction] of the given [day] for the specified [routeId].
     */
    fun getDirections(day: Date, routeId: Long): List<Direction?> {
        val date = day.formatDate()
        // The arguments are placeholder-and-value pairs; each placeholder name must appear in the
        // SQL file.
        return queryList(
            "select_directions_by_date.sql",
            "@routeId", routeId,
            "@date", date,
        )
    }

    /**
     * Query the [Direction] of the given [day] for the specified [routeId] and the given [directionCode].
     */
    fun getDirection(day: Date, routeId: Long, directionCode: String): Direction? {
        val date = day.formatDate()
        // Only the first matching row is mapped; with no match the result is null.
        return queryFirst(
            "select_direction_by_date.sql",
            "@routeId", routeId,
            "@directionCode", directionCode,
            "@date", date,
        )
    }

    /**
     * Query the [Direction] of the given [day] for the specified [routeCode],
     * reachable from [stopCode] to [destinationStopCode].
     */
    fun getDirection(
        day: Date,
        routeCode: String,
        stopCode: String,
        destinationStopCode: String,
    ): Direction? {
        val date = day.formatDate()
        // Finds the direction serving both stops on the given day; the first row wins if several
        // match.
        return queryFirst(
            "select_direction_by_stops.sql",
            "@routeCode", routeCode,
            "@stopCode", stopCode,
            "@destinationStopCode", destinationStopCode,
            "@date", date,
        )
    }

    /**
     * Columns are read by the fixed positions in DirectionsView, so each SQL file's select list
     * must put its columns at those same positions.
     */
    override fun getSingleFromCursor(c: Cursor): Direction {
        return Direction(
            id = c.getLong(DirectionsView.COL_ID),
            serviceId = c.getLong(DirectionsView.COL_SERVICE_ID),
            code = c.getString(DirectionsView.COL_DIRECTION_CODE),
            serviceCode = c.getString(DirectionsView.COL_SERVICE_CODE),
            name = c.getString(DirectionsView.COL_DIRECTION_NAME),
            routeId = c.getLong(DirectionsView.COL_ROUTE_ID),
            routeCode = c.getString(DirectionsView.COL_ROUTE_CODE),
        )
    }

    companion object
}
