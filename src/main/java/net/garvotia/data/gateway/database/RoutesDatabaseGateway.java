package net.garvotia.data.gateway.database;

import android.database.Cursor;
import android.util.SparseArray;

import io.reactivex.Single;

import java.util.List;

import net.garvotia.data.model.Route;

/**
 * Gateway over routes; reads go through "routesView" rather than the base "routes" table.
 */
public class RoutesDatabaseGateway extends AbstractDatabaseGateway<Route> {

    private static final String[] PROJECTION = new String[]{
            "_id",
            "type",
            "routeCode",
            "letter",
            "decoration",
            "backColor",
            "frontColor",
            "darkColor",
            "lightColor",
            "headsignFrom",
            "headsignTo",
            "orderWeight",
            "description",
            "agencyId"
    };

    /**
     * One builder is reused for every row, which is why getSingleFromCursor is synchronized.
     */
    private final Route.Builder mBuilder;
    private final SparseArray<Route> mCache;

    public RoutesDatabaseGateway() {
        super("routes");
        setProjection(PROJECTION);

        mBuilder = new Route.Builder();
        mCache = new SparseArray<>();
    }

    public Single<Cursor> getRoutes() {
        return getCursor("routesView");
    }

    public Single<List<Route>> getRoutesByEquipment(long equipmentId) {
        return queryFile("select_routes_by_equipment.sql", "@equipmentId", equipmentId)
                .map(list());
    }

    public List<Route> getRoutesByEquipmentAsync(long equipmentId) {
        final String query = getQueryFromFile("select_routes_by_equipment.sql");
        final String finalQuery = query.replaceAll("@equipmentId", String.valueOf(equipmentId));
        return asList(queryAsync(finalQuery));
    }

    /**
     * cache() makes repeat subscribers reuse the first result without querying again.
     */
    public Single<Route> getRoute(long id) {
        return getById("routesView", id)
                .cache();
    }

    public Single<Route> getRoute(String code) {
        return getByColumn("routesView", "routeCode", code)
                .cache();
    }

    public Route getRouteAsync(String code) {
        // Two different codes with the same hash would share one cache entry. A null result is
        // cached too.
        final int codeHash = code.hashCode();

        // Routes are cached by the hash of their code
        final int index = mCache.indexOfKey(codeHash);
        if (index >= 0) {
            return mCache.valueAt(index);
        } else {
            final Route route = getByColumnAsync("routesView", "routeCode", code);
            mCache.put(codeHash, route);
            return route;
        }
    }

    @Override
    public synchronized Route getSingleFromCursor(Cursor c) {
        mBuilder.setId(c.getInt(0));
        mBuilder.setSection(c.getInt(1));
        mBuilder.setCode(c.getString(2));
        mBuilder.setLetter(c.getString(3));
        mBuilder.setBackColor(c.getInt(5));
        mBuilder.setFrontColor(c.getInt(6));
        mBuilder.setDarkColor(c.getInt(7));
        mBuilder.setLightColor(c.getInt(8));
        mBuilder.setHeadsignFrom(c.getString(9));
        mBuilder.setHeadsignTo(c.getString(10));

        // orderWeight is looked up by name and set only when the cursor has it; otherwise the
        // builder keeps the value from the previous row.
        final int orderIndex = c.getColumnIndex("orderWeight");
        if (orderIndex > -1) {
            mBuilder.setOrderWeight(c.getInt(orderIndex));
        }

        mBuilder.setDecoration(c.getInt(4));
        mBuilder.setDescription(c.getString(12));
        mBuilder.setAgencyId(c.getInt(13));

        return mBuilder.build();
    }
}
