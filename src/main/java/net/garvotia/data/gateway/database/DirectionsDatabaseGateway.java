/*
 * Reads transit directions from the local database and turns each result row into a Direction.
 * Lookups by route and service date run parameterised SQL files, with the Date turned into text by
 * formatDate. A lookup by id reads the directionsView table. Each row is mapped by
 * getSingleFromCursor, which reads columns by fixed position.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;

import io.reactivex.Single;

import java.util.Date;

import net.garvotia.data.model.Direction;

public class DirectionsDatabaseGateway extends AbstractDatabaseGateway<Direction> {

    private static String TABLE_NAME = "directionsView";

    /**
     * Positions of each column in a result row. getSingleFromCursor reads by these indexes, so
     * directionsView and the SQL files must keep this column order.
     */
    private static int COL_ID = 0;
    private static int COL_ROUTE_ID = 1;
    private static int COL_ROUTE_CODE = 2;
    private static int COL_SERVICE_ID = 3;
    private static int COL_DIRECTION_CODE = 4;
    private static int COL_DIRECTION_NAME = 5;
    private static int COL_SERVICE_CODE = 6;

    public DirectionsDatabaseGateway() {
        super("directions");
    }

    public Single<Cursor> getDirections(final Date date, final long routeId) {
        return queryFile("select_directions_by_date.sql",
                "@routeId", routeId,
                "@date", formatDate(date));
    }

    public Single<Direction> getDirection(final long id) {
        return getById(TABLE_NAME, id);
    }

    /**
     * Resolves one direction of a route by its code on a given date. map(first()) turns the result
     * cursor into a single Direction.
     */
    public Single<Direction> getDirection(final Date date, final long routeId, final String code) {
        return queryFile("select_direction_by_date.sql",
                "@routeId", routeId,
                "@directionCode", code,
                "@date", formatDate(date)).map(first());
    }

    @Override
    public Direction getSingleFromCursor(final Cursor cursor) {
        final Direction direction = new Direction();
        direction.setId(cursor.getInt(COL_ID));
        direction.setRouteCode(cursor.getString(COL_ROUTE_CODE));
        direction.setCode(cursor.getString(COL_DIRECTION_CODE));
        direction.setServiceId(cursor.getInt(COL_SERVICE_ID));
        direction.setName(cursor.getString(COL_DIRECTION_NAME));
        direction.setServiceCode(cursor.getString(COL_SERVICE_CODE));
        return direction;
    }

}
