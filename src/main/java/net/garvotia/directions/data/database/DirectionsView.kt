/*
 * Names the columns of the directionsView database view and the positional indexes used to read
 * its rows from a Cursor.
 */
package net.garvotia.directions.data.database

import android.provider.BaseColumns

object DirectionsView : BaseColumns {
    const val TABLE_NAME: String = "directionsView"

    const val ROUTE_ID: String = "routeId"
    const val SERVICE_ID: String = "serviceId"
    const val DIRECTION_CODE: String = "directionCode"
    const val DIRECTION_NAME: String = "directionName"
    const val ROUTE_CODE: String = "routeCode"
    const val SERVICE_CODE: String = "serviceCode"

    val PROJECTION: Array<String> = arrayOf(
        BaseColumns._ID,
        ROUTE_ID,
        SERVICE_ID,
        DIRECTION_CODE,
        DIRECTION_NAME,
        ROUTE_CODE,
        SERVICE_CODE,
    )

    /**
     * DirectionsDatabaseGateway reads columns through Cursor getters by position, so each value
     * must equal the column's position in the queried row.
     */
    const val COL_ID: Int = 0
    const val COL_ROUTE_ID: Int = 1
    const val COL_SERVICE_ID: Int = 3
    const val COL_ROUTE_CODE: Int = 2
    const val COL_DIRECTION_CODE: Int = 4
    const val COL_DIRECTION_NAME: Int = 5
    const val COL_SERVICE_CODE: Int = 6
}
