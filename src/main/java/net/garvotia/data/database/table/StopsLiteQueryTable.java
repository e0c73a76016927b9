/*
 * Lists the column names a lighter stop query returns, with route styling, direction and group
 * fields, plus a projection and matching cursor indexes; StopBookmarksView builds on these names.
 */
package net.garvotia.data.database.table;

/**
 * Requete lie aux {@link StopsLiteQueryTable}.
 */
public interface StopsLiteQueryTable {
    /**
     * The interface does not extend BaseColumns, so _ID is declared here as "_id".
     */
    String _ID = "_id";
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
    String GROUP_ID = "groupId";

    String[] PROJECTION = new String[] { _ID, STOP_CODE, LATITUDE, LONGITUDE, EQUIPMENT_ID, EQUIPMENT_NAME, ROUTE_ID, ROUTE_CODE, ROUTE_LETTER,
            ROUTE_DECORATION, ROUTE_BACK_COLOR, ROUTE_DARK_COLOR, ROUTE_FRONT_COLOR, DIRECTION_NAME, DIRECTION_CODE, GROUP_ID, };

    /**
     * Indexes follow PROJECTION from _ID at 0 to GROUP_ID at 15; StopBookmarksView redeclares its
     * own because its projection orders the columns differently.
     */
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
    int COL_DIRECTION_NAME = 13;
    int COL_DIRECTION_CODE = 14;
    int COL_GROUP_ID = 15;
}
