/*
 * Names the columns of a stop query and gives each its zero-based index in PROJECTION, so cursor
 * reads can use fixed indices without looking names up. Each COL_ constant must match the position
 * of its name in PROJECTION; moving one without the other makes reads return the wrong column. It
 * has a group id column but no direction id, service, order, step or departure columns.
 */
package net.garvotia.stops.data.database

import android.provider.BaseColumns

/**
 * Requêtes sur les données de points d'arrêts.
 */
object StopsLiteQueryTable {
    const val _ID = BaseColumns._ID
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
    const val DIRECTION_NAME = "directionName"
    const val DIRECTION_CODE = "directionCode"
    const val GROUP_ID = "groupId"
    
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
     * From index 14 on the layout differs from StopsQueryTable, where 14 is the direction id, so
     * indices from one object must not be used with the other's projection.
     */
    const val COL_DIRECTION_NAME = 14
    const val COL_DIRECTION_CODE = 15
    /**
     * The last index, giving PROJECTION seventeen entries.
     */
    const val COL_GROUP_ID = 16

    /**
     * Colonnes de la requête de sélection des arrêts.
     */
    val PROJECTION = arrayOf(
        _ID,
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
        DIRECTION_NAME,
        DIRECTION_CODE,
        GROUP_ID
    )
}
