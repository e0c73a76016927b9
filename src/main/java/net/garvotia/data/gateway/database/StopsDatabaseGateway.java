/*
 * Looks up stops by location, equipment, direction, route and stop codes, or a name filter, each
 * through a named SQL file with @-placeholders. Rows are mapped to Stop through one shared
 * builder, which is why getSingleFromCursor is synchronized. Methods returning Single<Cursor> hand
 * the open cursor to the caller, who must close it; the others map it into lists or Optionals.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;
import android.location.Location;

import io.reactivex.Single;

import java.util.List;

import net.garvotia.data.model.Stop;
import net.garvotia.utils.Optional;

public class StopsDatabaseGateway extends AbstractDatabaseGateway<Stop> {

    private final Stop.Builder mBuilder = new Stop.Builder();

    public StopsDatabaseGateway() {
        super("stops");
    }

    public Single<Cursor> getNearestStops(final Location location, final int count) {
        // Both coordinates and the count are substituted into the query, and the count is used as
        // its limit.
        return queryFile("select_stops_by_location.sql",
                "@latitude", location.getLatitude(),
                "@longitude", location.getLongitude(),
                "@limit", count);
    }

    public Single<List<Stop>> getStopsByEquipment(final long equipmentId) {
        return queryFile("select_stops_by_equipment.sql",
                "@equipmentId", equipmentId)
                .map(list());
    }

    public Single<List<Stop>> getStops(final long directionId) {
        return getCursor(directionId).map(list());
    }

    public Single<Optional<Stop>> getStop(final String routeCode, final String directionCode, final String stopCode) {
        return queryFile("select_stop_by_codes.sql",
                "@routeCode", routeCode,
                "@directionCode", directionCode,
                "@stopCode", stopCode)
                .map(firstOptional());
    }

    public Single<Optional<Stop>> getStop(final String routeCode, final String stopCode) {
        // Matches without a direction code, so a stop served in both directions can match more
        // than one row; firstOptional reduces the result to a single Optional.
        return queryFile("select_stop_by_route_and_code.sql",
                "@routeCode", routeCode,
                "@stopCode", stopCode)
                .map(firstOptional());
    }

    public Stop getStopAsync(final String routeCode, final String directionCode, final String stopCode) {
        // Runs the same query as the three-code getStop on the calling thread and returns the
        // mapped Stop directly instead of wrapping it in a Single.
        return getFirstFromCursor(queryAsync("select_stop_by_codes.sql",
                "@routeCode", routeCode,
                "@directionCode", directionCode,
                "@stopCode", stopCode));
    }

    public Single<Cursor> getCursor(final long directionId) {
        return queryFile("select_stops_by_direction.sql",
                "@directionId", directionId);
    }

    public Single<Cursor> getCursor(final long directionId, final String filter) {
        // The filter text is substituted into the search query exactly as given.
        return queryFile("select_stops_search_by_direction.sql",
                "@directionId", directionId,
                "@nameFilter", filter);
    }

    @Override
    public synchronized Stop getSingleFromCursor(final Cursor cursor) {
        mBuilder.setStopId(cursor.getLong(0));
        mBuilder.setEquipmentId(cursor.getLong(4));
        mBuilder.setStopCode(cursor.getString(1));
        mBuilder.setLatitude(cursor.getFloat(2));
        mBuilder.setLongitude(cursor.getFloat(3));
        mBuilder.setStopCode(cursor.getString(1));
        mBuilder.setName(cursor.getString(5));
        mBuilder.setRouteId(cursor.getLong(6));
        mBuilder.setRouteCode(cursor.getString(7));
        mBuilder.setRouteLetter(cursor.getString(8));
        mBuilder.setRouteDecoration(cursor.getInt(9));
        mBuilder.setBackColor(cursor.getInt(10));
        mBuilder.setDarkColor(cursor.getInt(11));
        mBuilder.setFrontColor(cursor.getInt(12));
        mBuilder.setDirectionId(getLong(cursor, 13, -1L));
        mBuilder.setServiceId(getLong(cursor, 14, -1L));
        mBuilder.setDirectionName(cursor.getString(15));
        mBuilder.setDirectionCode(cursor.getString(16));
        mBuilder.setOrder(cursor.getInt(17));
        mBuilder.setStepType(cursor.getInt(18));
        return mBuilder.build();
    }
}
