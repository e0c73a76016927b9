/*
 * Reads and writes rows of the schedules table. The query methods load named SQL files through the
 * base class's queryFile or queryAsync, substituting the @-placeholders, and turn each resulting
 * row into a Schedule via getSingleFromCursor. insert writes CloudSchedule rows inside one
 * transaction. switchToLiteMode empties the table, compacts the database file and records the new
 * mode in the metadata table. One builder is shared by every mapped row, which is why the row
 * mapper is synchronized.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import net.garvotia.data.model.CloudSchedule;
import net.garvotia.data.model.Schedule;
import net.garvotia.utils.LogUtil;

public class SchedulesDatabaseGateway extends AbstractDatabaseGateway<Schedule> {

    private static final String TAG = LogUtil.makeLogTag(SchedulesDatabaseGateway.class);

    /**
     * Reused for every row on every thread; getSingleFromCursor is synchronized so two mappings
     * never interleave their setter calls on it.
     */
    private final Schedule.Builder mBuilder = new Schedule.Builder();

    public SchedulesDatabaseGateway() {
        super("schedules");
    }

    public Single<Boolean> hasSchedules(final long routeId, final long stopId) {
        return queryFile("select_has_schedules_by_stop.sql",
                "@routeId", routeId,
                "@stopId", stopId)
                .map(cursor -> {
                    // Reads only the first column of the first row and treats exactly 1 as true,
                    // so any other value gives false; the cursor is closed here because it never
                    // reaches a list mapper.
                    cursor.moveToFirst();
                    final boolean result = (cursor.getInt(0) == 1);
                    cursor.close();
                    return result;
                });
    }

    public Single<List<Schedule>> getSchedules(final Date date, final long routeId, final String directionCode, final long stopId) {
        // Passes the date through formatDate, while the next-departure queries pass a full
        // timestamp through formatDateTime.
        return queryFile("select_schedules_by_stop.sql",
                "@date", formatDate(date),
                "@routeId", String.valueOf(routeId),
                "@directionCode", directionCode,
                "@stopId", String.valueOf(stopId))
                .map(list());
    }

    public Single<List<Schedule>> getNextSchedules(final Date date, final long routeId, final String directionCode, final long stopId) {
        return getNextSchedules(date, routeId, directionCode, stopId, null);
    }

    public Single<List<Schedule>> getNextSchedules(final Date date, final long routeId, final String directionCode, final long stopId, final Integer limit) {
        // With a null limit the @limit placeholder becomes an empty string, so the query has no
        // LIMIT clause; a limit of 5 becomes "LIMIT 5".
        return queryFile("select_schedules_next_by_stop.sql",
                "@date", formatDateTime(date),
                "@routeId", String.valueOf(routeId),
                "@directionCode", directionCode,
                "@stopId", String.valueOf(stopId),
                "@limit", limit == null ? "" : "LIMIT " + limit)
                .map(list());
    }

    public List<Schedule> getNextSchedulesAsync(final Date date, final long routeId, final String directionCode, final long stopId, final Integer limit) {
        // Runs the same query and substitutions as getNextSchedules but returns the list directly
        // to the calling thread instead of wrapping it in a Single.
        return asList(queryAsync("select_schedules_next_by_stop.sql",
                "@date", formatDateTime(date),
                "@routeId", String.valueOf(routeId),
                "@directionCode", directionCode,
                "@stopId", String.valueOf(stopId),
                "@limit", limit == null ? "" : "LIMIT " + limit));
    }

    /**
     * Inserts all rows in one transaction, so a failure on any row rolls back the whole batch; the
     * error is logged and the Completable then fails with it.
     */
    public Completable insert(final List<CloudSchedule> data) {
        return Completable.fromAction(() -> {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (final CloudSchedule cloudSchedule : data) {
                    final ContentValues values = getContentValues(cloudSchedule);
                    database.insert("schedules", null, values);
                }
                // Only reached when the loop finishes without throwing; endTransaction then
                // commits, and otherwise it rolls the batch back.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                throw e;
            } finally {
                database.endTransaction();
            }
        });
    }

    public Completable switchToLiteMode() {
        // Foreign-key enforcement is off only around the delete and is switched back on before
        // VACUUM rebuilds the file to reclaim the freed space. Any error is logged and not
        // rethrown, so the Completable still completes, and the database is closed in every case.
        return Completable.fromAction(() -> {
            final SQLiteDatabase database = getWritableDatabase();
            try {
                database.execSQL("PRAGMA foreign_keys=OFF;");
                database.execSQL("DELETE FROM schedules");
                database.execSQL("PRAGMA foreign_keys=ON;");
                database.execSQL("VACUUM;");
                database.execSQL("UPDATE metadata SET value='lite' WHERE key='database.mode';");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                database.close();
            }
        });
    }

    private ContentValues getContentValues(final CloudSchedule schedule) {
        final ContentValues values = new ContentValues();
        values.put("directionId", Integer.valueOf(schedule.directionId));
        values.put("stopId", Integer.valueOf(schedule.stopId));
        values.put("tripId", Integer.valueOf(schedule.tripId));
        values.put("minutes", Integer.valueOf(schedule.minutes));
        // Each inserted row gets a null headsign, whatever the CloudSchedule holds.
        values.putNull("headsign");
        return values;
    }

    @Override
    public synchronized Schedule getSingleFromCursor(final Cursor cursor) {
        mBuilder.setTripId(cursor.getLong(0));
        mBuilder.setRouteCode(cursor.getString(1));
        mBuilder.setDirectionCode(cursor.getString(2));
        mBuilder.setStopCode(cursor.getString(3));
        mBuilder.setStopId(cursor.getLong(4));
        // Departure and trip day come from text columns and are parsed with the same date-time
        // format the queries are given.
        mBuilder.setDeparture(parseDateTime(cursor.getString(5)));
        mBuilder.setTripDay(parseDateTime(cursor.getString(6)));
        // Use column 8 when it is set, column 7 otherwise.
        final int col = cursor.isNull(8) ? 7 : 8;
        mBuilder.setDestination(cursor.getString(col));
        return mBuilder.build();
    }
}
