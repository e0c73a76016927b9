/*
 * Describes the stop bookmarks view for queries that select its columns. PROJECTION lists the
 * columns to request, and each COL_ constant is that column's index in the array and so in the
 * returned cursor. Both must be edited together.
 */
package net.garvotia.bookmarks.data.database

import android.provider.BaseColumns

object StopBookmarksView {
    const val TABLE_NAME = "stopBookmarksView"

    /**
     * The bookmark id uses the standard Android _id column name.
     */
    const val BOOKMARK_ID = BaseColumns._ID
    const val STOP_ID = "stopId"
    const val GROUP_ORDER = "groupOrder"
    const val SERVICE_ID = "serviceId"
    const val DIRECTION_ID = "directionId"
    const val ROUTE_ORDER_WEIGHT = "orderWeight"
    const val ROUTE_TYPE = "routeType"

    /**
     * Order matters. For example, ROUTE_TYPE sits at position 19 and is read back through
     * COL_ROUTE_TYPE = 19.
     */
    val PROJECTION = arrayOf(
        BOOKMARK_ID,
        STOP_ID,
        "stopCode",
        "latitude",
        "longitude",
        "equipmentId",
        "equipmentName",
        "routeId",
        "routeCode",
        "letter",
        "decoration",
        "backColor",
        "darkColor",
        "lightColor",
        "frontColor",
        DIRECTION_ID,
        SERVICE_ID,
        "directionName",
        "directionCode",
        ROUTE_TYPE,
        ROUTE_ORDER_WEIGHT,
        "groupId",
        GROUP_ORDER,
    )

    /**
     * These indexes hold only for cursors queried with PROJECTION exactly as declared above.
     */
    const val COL_BOOKMARK_ID = 0
    const val COL_STOP_ID = 1
    const val COL_STOP_CODE = 2
    const val COL_LATITUDE = 3
    const val COL_LONGITUDE = 4
    const val COL_EQUIPMENT_ID = 5
    const val COL_EQUIPMENT_NAME = 6
    const val COL_ROUTE_ID = 7
    const val COL_ROUTE_CODE = 8
    const val COL_ROUTE_LETTER = 9
    const val COL_ROUTE_DECORATION = 10
    const val COL_ROUTE_BACK_COLOR = 11
    const val COL_ROUTE_DARK_COLOR = 12
    const val COL_ROUTE_LIGHT_COLOR = 13
    const val COL_ROUTE_FRONT_COLOR = 14
    const val COL_DIRECTION_ID = 15
    const val COL_SERVICE_ID = 16
    const val COL_DIRECTION_NAME = 17
    const val COL_DIRECTION_CODE = 18
    const val COL_ROUTE_TYPE = 19
    const val COL_ROUTE_ORDER_WEIGHT = 20
    const val COL_GROUP_ID = 21
    const val COL_GROUP_ORDER = 22
}
