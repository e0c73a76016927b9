/*
 * Reads bus positions for a direction as the long in the first column of each row returned by a
 * query file in the buses folder.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;

import io.reactivex.Single;

import java.util.List;

public class BusPositionsDatabaseGateway extends AbstractDatabaseGateway<Long> {

    public BusPositionsDatabaseGateway() {
        super("buses");
    }

    public Single<List<Long>> getBusPositions(final long directionId) {
        // Replaces each "@directionId" in the SQL with the id before running it; list() closes the
        // cursor.
        return queryFile("select_buses_position_by_direction.sql", "@directionId", String.valueOf(directionId)).map(list());
    }

    @Override
    public Long getSingleFromCursor(final Cursor cursor) {
        return cursor.getLong(0);
    }
}
