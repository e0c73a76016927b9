/*
 * Names the columns of a full stop query: stop position, equipment, route styling, direction and
 * service ids, stop order, step type and departure, with a projection and cursor indexes for
 * reading each row by position.
 */
package net.garvotia.data.database.table;

import android.provider.BaseColumns;

public interface StopsQueryTable extends BaseColumns {
    String STOP_CODE = "stopCode";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String EQUIPMENT_ID = "equipmentId";
    String EQUIPMENT_NAME = "equipmentName";
    String ROUTE_ID = "routeId";
    String ROUTE_CODE = "routeCode";
    String ROUTE_LETTER = "letter";
    String ROUTE_DECORATION = "decoration";
    String ROUTE_BACK_COLOR = "backColor";
    String ROUTE_DARK_COLOR = "darkColor";
    String ROUTE_FRONT_COLOR = "frontColor";
    String DIRECTION_NAME = "directionName";
    String DIRECTION_CODE = "directionCode";
    String DIRECTION_ID = "directionId";
    String SERVICE_ID = "serviceId";
    String STOP_ORDER = "stopOrder";
    String STEP_TYPE = "stepType";
    String DEPARTURE = "departure";

    /**
     * Unlike StopsLiteQueryTable, DIRECTION_ID and SERVICE_ID come before the direction name and
     * code, and there is no group column.
     */
    String[] PROJECTION = new String[] { _ID, STOP_CODE, LATITUDE, LONGITUDE, EQUIPMENT_ID, EQUIPMENT_NAME, ROUTE_ID, ROUTE_CODE, ROUTE_LETTER,
            ROUTE_DECORATION, ROUTE_BACK_COLOR, ROUTE_DARK_COLOR, ROUTE_FRONT_COLOR, DIRECTION_ID, SERVICE_ID, DIRECTION_NAME, DIRECTION_CODE, STOP_ORDER,
            STEP_TYPE, DEPARTURE, };

    int COL_ID = 0;
    int COL_STOP_CODE = 1;
    int COL_LATITUDE = 2;
    int COL_LONGITUDE = 3;
    int COL_EQUIPMENT_ID = 4;
    int COL_EQUIPMENT_NAME = 5;
    int COL_ROUTE_ID = 6;
    int COL_ROUTE_CODE = 7;
    int COL_ROUTE_LETTER = 8;
    int COL_ROUTE_DECORATION = 9;
    int COL_ROUTE_BACK_COLOR = 10;
    int COL_ROUTE_DARK_COLOR = 11;
    int COL_ROUTE_FRONT_COLOR = 12;
    /**
     * The two ids at 13 and 14 push DIRECTION_NAME to 15 and DIRECTION_CODE to 16, so these
     * indexes can't be swapped for the lite table's 13 and 14.
     */
    int COL_DIRECTION_ID = 13;
    int COL_SERVICE_ID = 14;
    int COL_DIRECTION_NAME = 15;
    int COL_DIRECTION_CODE = 16;
    int COL_STOP_ORDER = 17;
    int COL_STEP_TYPE = 18;
    int COL_DEPARTURE = 19;
}
