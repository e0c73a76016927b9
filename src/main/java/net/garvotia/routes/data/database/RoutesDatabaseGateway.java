/*
 * Loads Route objects synchronously, mostly from the routesView view, through the core base
 * gateway. Lists come from the whole view, from a query file, or from a code list bound as
 * arguments. Single routes are looked up by id or routeCode, and getRouteAsync keeps each lookup
 * by code in mCache.
 */
package net.garvotia.routes.data.database;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Collections;
import java.util.List;

import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway;
import net.garvotia.routes.data.model.Route;

public class RoutesDatabaseGateway extends AbstractDatabaseGateway<Route> {

    /**
     * Maps the hash of a route code to its route; only getRouteAsync fills it and nothing in this
     * class clears it.
     */
    private final SparseArray<Route> mCache;

    public RoutesDatabaseGateway() {
        super("routes");
        setProjection(RoutesTable.PROJECTION);

        mCache = new SparseArray<>();
    }

    public Cursor getCursor() {
        return getCursor("routesView");
    }

    public List<Route> getRoutes() {
        return toList(getCursor());
    }

    public List<Route> getRoutesByEquipment(long equipmentId) {
        return queryList("select_routes_by_equipment.sql", "@equipmentId", equipmentId);
    }

    /**
     * The routes with these codes, in the order of routesView; unknown codes are left out.
     */
    public List<Route> getRoutesByCodes(List<String> codes) {
        // One '?' per code keeps every code a bound argument: three codes give routeCode IN (?, ?,
        // ?).
        final String selection = "routeCode IN (" + TextUtils.join(", ", Collections.nCopies(codes.size(), "?")) + ")";
        return runWithReadableDatabase((db, it) -> toList(
                db.query("routesView", RoutesTable.PROJECTION, selection, codes.toArray(new String[0]), null, null, null)));
    }

    /**
     * The routes of the stop bookmarks that an alert not yet ended names.
     */
    public List<Route> getBookmarkedDisturbedRoutes() {
        return queryList("select_routes_bookmarked_disturbed.sql");
    }

    public Route getRoute(long id) {
        return getById("routesView", id);
    }

    public Route getRoute(String code) {
        return getByColumn("routesView", "routeCode", code);
    }

    /**
     * On a miss, queries routesView and stores whatever getByColumn returned under the hash, so
     * later calls with the same code skip the database.
     */
    public Route getRouteAsync(String code) {
        final int codeHash = code.hashCode();

        // Routes are cached by the hash of their code
        final int index = mCache.indexOfKey(codeHash);
        if (index >= 0) {
            return mCache.valueAt(index);
        } else {
            final Route route = getByColumn("routesView", "routeCode", code);
            mCache.put(codeHash, route);
            return route;
        }
    }

    /**
     * The description is the route's name; Route keeps no dark colour, order weight or agency id.
     */
    @Override
    public synchronized Route getSingleFromCursor(Cursor c) {
        return new Route(
                c.getLong(RoutesTable.COL_ID),
                c.getInt(RoutesTable.COL_TYPE_ID),
                c.getString(RoutesTable.COL_ROUTE_CODE),
                c.getString(RoutesTable.COL_AGENCY_CODE),
                c.getString(RoutesTable.COL_LETTER),
                c.getString(RoutesTable.COL_DESCRIPTION),
                c.getInt(RoutesTable.COL_DECORATION),
                c.getInt(RoutesTable.COL_BACK_COLOR),
                c.getInt(RoutesTable.COL_FRONT_COLOR),
                c.getInt(RoutesTable.COL_LIGHT_COLOR),
                c.getString(RoutesTable.COL_HEADSIGN_FROM),
                c.getString(RoutesTable.COL_HEADSIGN_TO));
    }
}
