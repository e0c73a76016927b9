/*
 * Reads trip stop rows from the tripsView view and from named .sql queries, and turns each row
 * into a TripStop. Named queries bind @-prefixed parameters, while getStops builds its query on
 * the view directly. Every row is mapped by fixed column position in getSingleFromCursor, so the
 * COL_ constants must follow the view's column order.
 */
package net.garvotia.triptracker.data.database

import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder

import java.util.Date

import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.data.gateway.database.getLongOrNull
import net.garvotia.routes.data.model.TripStop

class TripsDatabaseGateway : AbstractDatabaseGateway<TripStop>("trips") {

    companion object {
        private const val VIEW_TRIPS = "tripsView"

        private const val COLUMN_DIRECTION_ID = "directionId"
        private const val COLUMN_STOP_ORDER = "stopOrder"

        // Column indexes in the trips view
        private const val COL_ID = 0
        private const val COL_STOP_CODE = 1
        private const val COL_TRIP_ID = 2
        private const val COL_STOP_NAME = 3
        private const val COL_EQUIPMENT_NAME = 4
        private const val COL_NORMALIZED_NAME = 5
        private const val COL_ROUTE_CODE = 6
        private const val COL_ROUTE_LETTER = 7
        /**
         * Indexes 8 to 10 and 13 are never read. Every index must match the column order of the
         * trips view, or fields will be filled from the wrong columns.
         */
        private const val COL_STOP_ORDER = 12
        private const val COL_STEP_TYPE = 11
        private const val COL_STOP_LATITUDE = 14
        private const val COL_STOP_LONGITUDE = 15
        private const val COL_DEPARTURE = 16
        private const val COL_DATE = 17
    }

    /**
     * Returns the first column of the first row as the trip id. It returns null when the query
     * yields no row or when that column is null. The cursor is closed before the value is
     * returned.
     */
    fun findNextTripId(originStopId: Long, destinationStopId: Long, directionCode: String): Long? {
        val cursor = queryCursor("select_next_trip_id.sql",
                "@originStopId", originStopId,
                "@destinationStopId", destinationStopId,
                "@directionCode", directionCode,
        )
        val nextTripId = if (cursor.count == 0) {
            null
        } else {
            cursor.moveToFirst()
            cursor.getLongOrNull(0)
        }
        cursor.close()
        return nextTripId
    }

    fun getStops(directionId: Long): List<TripStop> = runWithReadableDatabase {
        val builder = SQLiteQueryBuilder()
        builder.tables = VIEW_TRIPS
        // A null projection selects every view column, which keeps positions aligned with the COL_
        // constants. The direction id is bound as a string argument, and rows come back sorted by
        // stopOrder ascending.
        val cursor = builder.query(this, null, "${COLUMN_DIRECTION_ID} = ? ", arrayOf(directionId.toString()), null, null, COLUMN_STOP_ORDER)
        cursor.toList()
    }

    /**
     * The departure is bound as the text produced by formatDateTime rather than as a Date. The
     * trip id and order are bound as given.
     */
    fun getNextStops(tripId: Long, stopDeparture: Date, order: Int): List<TripStop> {
        return queryList("select_next_stops.sql",
                "@tripId", tripId,
                "@stopDeparture", stopDeparture.formatDateTime(),
                "@order", order,
        )
    }

    /**
     * Builds one TripStop from the cursor's current row by column position, so the caller must
     * already have moved the cursor onto a row.
     */
    @Synchronized
    override fun getSingleFromCursor(c: Cursor): TripStop = TripStop(
            id = c.getLong(COL_ID),
            routeCode = c.getString(COL_ROUTE_CODE),
            routeLetter = c.getString(COL_ROUTE_LETTER),
            stopCode = c.getString(COL_STOP_CODE),
            equipmentCode = c.getString(COL_STOP_NAME),
            normalizedName = c.getString(COL_NORMALIZED_NAME),
            latitude = c.getFloat(COL_STOP_LATITUDE),
            longitude = c.getFloat(COL_STOP_LONGITUDE),
            equipmentId = c.getLong(COL_TRIP_ID),
            order = c.getInt(COL_STOP_ORDER),
            stepType = c.getLong(COL_STEP_TYPE),
            name = c.getString(COL_EQUIPMENT_NAME),
            departure = c.getDateTime(COL_DEPARTURE),
            tripDay = c.getDate(COL_DATE)
    )
}
