/*
 * Lists the columns of the main stop query and the fixed index of each in PROJECTION.
 * StopsDatabaseGateway.getSingleFromCursor builds each Stop by reading a cursor at these indices,
 * so the COL_ values and the order of PROJECTION must stay in step with each other and with the
 * columns the query returns. Implementing BaseColumns lets index 0 hold the standard row id
 * column.
 */
package net.garvotia.stops.data.database

import android.provider.BaseColumns

/**
 * Requêtes sur les données de points d'arrêts.
 */
object StopsQueryTable : BaseColumns {
    const val STOP_CODE = "stopCode"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val EQUIPMENT_ID = "equipmentId"
    const val EQUIPMENT_NAME = "equipmentName"
    const val ROUTE_ID = "routeId"
    const val ROUTE_CODE = "routeCode"
    const val ROUTE_LETTER = "letter"
    const val ROUTE_DECORATION = "decoration"
    const val ROUTE_BACK_COLOR = "backColor"
    const val ROUTE_DARK_COLOR = "darkColor"
    const val ROUTE_LIGHT_COLOR = "lightColor"
    const val ROUTE_FRONT_COLOR = "frontColor"
    const val DIRECTION_ID = "directionId"
    const val DIRECTION_NAME = "directionName"
    const val DIRECTION_CODE = "directionCode"
    const val SERVICE_ID = "serviceId"
    const val STOP_ORDER = "stopOrder"
    const val STEP_TYPE = "stepType"
    const val DEPARTURE = "departure"

    /**
     * Pairs with BaseColumns._ID, the first entry of PROJECTION.
     */
    const val COL_ID = 0
    const val COL_STOP_CODE = 1
    const val COL_LATITUDE = 2
    const val COL_LONGITUDE = 3
    const val COL_EQUIPMENT_ID = 4
    const val COL_EQUIPMENT_NAME = 5
    const val COL_ROUTE_ID = 6
    const val COL_ROUTE_CODE = 7
    const val COL_ROUTE_LETTER = 8
    const val COL_ROUTE_DECORATION = 9
    const val COL_ROUTE_BACK_COLOR = 10
    const val COL_ROUTE_DARK_COLOR = 11
    const val COL_ROUTE_LIGHT_COLOR = 12
    const val COL_ROUTE_FRONT_COLOR = 13
    /**
     * Direction and service ids sit before the direction name here, so every later index is two
     * higher than in StopsLiteQueryTable.
     */
    const val COL_DIRECTION_ID = 14
    const val COL_SERVICE_ID = 15
    const val COL_DIRECTION_NAME = 16
    const val COL_DIRECTION_CODE = 17
    const val COL_STOP_ORDER = 18
    const val COL_STEP_TYPE = 19
    /**
     * The gateway's Stop mapping reads indices 0 to 19 only; the departure column is listed but
     * not read there.
     */
    const val COL_DEPARTURE = 20

    /**
     * Colonnes de la requête de sélection des arrêts.
     */
    val PROJECTION = arrayOf(
        BaseColumns._ID,
        STOP_CODE,
        LATITUDE,
        LONGITUDE,
        EQUIPMENT_ID,
        EQUIPMENT_NAME,
        ROUTE_ID,
        ROUTE_CODE,
        ROUTE_LETTER,
        ROUTE_DECORATION,
        ROUTE_BACK_COLOR,
        ROUTE_DARK_COLOR,
        ROUTE_LIGHT_COLOR,
        ROUTE_FRONT_COLOR,
        DIRECTION_ID,
        SERVICE_ID,
        DIRECTION_NAME,
        DIRECTION_CODE,
        STOP_ORDER,
        STEP_TYPE,
        DEPARTURE
    )
}
