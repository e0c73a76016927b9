/*
 * Builds the stopBookmarksView columns on the stop lite query names, adding stop id, route type,
 * order weight and group order.
 */
package net.garvotia.data.database.table;

public interface StopBookmarksView extends StopsLiteQueryTable {
    String TABLE_NAME = "stopBookmarksView";

    /**
     * This is the same "_id" string as the inherited _ID.
     */
    String BOOKMARK_ID = "_id";
    String STOP_ID = "stopId";
    String ROUTE_TYPE = "routeType";
    String ROUTE_ORDER_WEIGHT = "orderWeight";
    String GROUP_ORDER = "groupOrder";

    String[] PROJECTION = new String[] { BOOKMARK_ID, STOP_ID, STOP_CODE, LATITUDE, LONGITUDE, EQUIPMENT_ID, EQUIPMENT_NAME, ROUTE_ID, ROUTE_CODE,
            ROUTE_LETTER, ROUTE_DECORATION, ROUTE_BACK_COLOR, ROUTE_FRONT_COLOR, ROUTE_TYPE, ROUTE_ORDER_WEIGHT, DIRECTION_NAME, DIRECTION_CODE, GROUP_ID,
            GROUP_ORDER, };

    /**
     * These hide the inherited COL_ values because STOP_ID at 1 shifts the later columns; the
     * inherited COL_ROUTE_DARK_COLOR is not redeclared and stays 11, which is ROUTE_BACK_COLOR in
     * this projection.
     */
    int COL_BOOKMARK_ID = 0;
    int COL_STOP_ID = 1;
    int COL_STOP_CODE = 2;
    int COL_LATITUDE = 3;
    int COL_LONGITUDE = 4;
    int COL_EQUIPMENT_ID = 5;
    int COL_EQUIPMENT_NAME = 6;
    int COL_ROUTE_ID = 7;
    int COL_ROUTE_CODE = 8;
    int COL_ROUTE_LETTER = 9;
    int COL_ROUTE_DECORATION = 10;
    int COL_ROUTE_BACK_COLOR = 11;
    int COL_ROUTE_FRONT_COLOR = 12;
    int COL_ROUTE_TYPE = 13;
    int COL_ROUTE_ORDER_WEIGHT = 14;
    int COL_DIRECTION_NAME = 15;
    int COL_DIRECTION_CODE = 16;
    int COL_GROUP_ID = 17;
    int COL_GROUP_ORDER = 18;
}
