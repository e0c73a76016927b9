/*
 * Names the directionsView table and its seven columns for queries, with a projection array and
 * integer cursor positions for reading results by index.
 */
package net.garvotia.data.database.table;

import android.provider.BaseColumns;

public interface DirectionsView extends BaseColumns {
    String TABLE_NAME = "directionsView";

    String ROUTE_ID = "routeId";
    String SERVICE_ID = "serviceId";
    String DIRECTION_CODE = "directionCode";
    String DIRECTION_NAME = "directionName";
    String ROUTE_CODE = "routeCode";
    String SERVICE_CODE = "serviceCode";

    /**
     * _ID is the "_id" column inherited from BaseColumns.
     */
    String[] PROJECTION = new String[] { _ID, ROUTE_ID, SERVICE_ID, DIRECTION_CODE, DIRECTION_NAME, ROUTE_CODE, SERVICE_CODE, };

    int COL_ID = 0;
    int COL_ROUTE_ID = 1;
    int COL_SERVICE_ID = 3;
    int COL_DIRECTION_CODE = 4;
    int COL_DIRECTION_NAME = 5;
    int COL_ROUTE_CODE = 2;
    int COL_SERVICE_CODE = 6;

}
