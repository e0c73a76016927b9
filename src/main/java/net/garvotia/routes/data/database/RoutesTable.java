/*
 * Names the routesView columns a route query returns: type, code, letter, decoration, four
 * colours, both headsigns, order weight, description and agency, with a projection and cursor
 * indexes.
 */
package net.garvotia.routes.data.database;

import android.provider.BaseColumns;

/**
 * Requete liée aux {@link RoutesTable}.
 */
public interface RoutesTable extends BaseColumns {
    String TABLE_NAME = "routesView";

    String TYPE = "type";
    String ROUTE_CODE = "routeCode";
    String LETTER = "letter";
    String DECORATION = "decoration";
    String BACK_COLOR = "backColor";
    String FRONT_COLOR = "frontColor";
    String DARK_COLOR = "darkColor";
    String LIGHT_COLOR = "lightColor";
    String HEADSIGN_FROM = "headsignFrom";
    String HEADSIGN_TO = "headsignTo";
    String ORDER_WEIGHT = "orderWeight";
    String DESCRIPTION = "description";
    String AGENCY_ID = "agencyId";
    String AGENCY_CODE = "agencyCode";

    /**
     * _ID is "_id" from BaseColumns, the first of fifteen columns.
     */
    String[] PROJECTION = new String[] { _ID, TYPE, ROUTE_CODE, LETTER, DECORATION, BACK_COLOR, FRONT_COLOR, DARK_COLOR, LIGHT_COLOR, HEADSIGN_FROM,
            HEADSIGN_TO, ORDER_WEIGHT, DESCRIPTION, AGENCY_ID, AGENCY_CODE, };

    /**
     * Each COL_ value is the position of its column in PROJECTION, from _ID at 0 to AGENCY_CODE
     * at 14. Change both together.
     */
    int COL_ID = 0;
    /**
     * This index reads the TYPE column despite its _TYPE_ID name.
     */
    int COL_TYPE_ID = 1;
    int COL_ROUTE_CODE = 2;
    int COL_LETTER = 3;
    int COL_DECORATION = 4;
    int COL_BACK_COLOR = 5;
    int COL_FRONT_COLOR = 6;
    int COL_DARK_COLOR = 7;
    int COL_LIGHT_COLOR = 8;
    int COL_HEADSIGN_FROM = 9;
    int COL_HEADSIGN_TO = 10;
    /**
     * ORDER_WEIGHT is "orderWeight", the same column name that StopBookmarksView reads as
     * ROUTE_ORDER_WEIGHT.
     */
    int COL_ORDER_WEIGHT = 11;
    int COL_DESCRIPTION = 12;
    int COL_AGENCY_ID = 13;
    int COL_AGENCY_CODE = 14;
}
