/*
 * Loads a single raw stop-bookmark row by id from a SQL file and maps its first four columns to
 * id, route code, direction code and stop code. Each row gets a new StopBookmarkRaw, so no shared
 * builder or synchronization is involved.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;

import io.reactivex.Single;

import net.garvotia.data.model.StopBookmarkRaw;

public class StopBookmarksRawDatabaseGateway extends AbstractDatabaseGateway<StopBookmarkRaw> {
    public StopBookmarksRawDatabaseGateway() {
        super("stops");
    }

    public Single<StopBookmarkRaw> stopBookmarkRaw(long id) {
        return queryFile("select_stop_bookmarks_raw_by_id.sql",
            "@id", id)
            .map(first());
    }

    @Override
    public StopBookmarkRaw getSingleFromCursor(Cursor cursor) {
        final StopBookmarkRaw stopBookmarkRaw = new StopBookmarkRaw();
        stopBookmarkRaw.setId(cursor.getLong(0));
        stopBookmarkRaw.setRouteCode(cursor.getString(1));
        stopBookmarkRaw.setDirectionCode(cursor.getString(2));
        stopBookmarkRaw.setStopCode(cursor.getString(3));
        return stopBookmarkRaw;
    }
}
