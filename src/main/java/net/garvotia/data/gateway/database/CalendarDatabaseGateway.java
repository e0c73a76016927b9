package net.garvotia.data.gateway.database;

import android.database.Cursor;

import io.reactivex.Single;

import java.util.Date;
import java.util.List;

import net.garvotia.data.model.CalendarDay;
import net.garvotia.utils.Optional;

public class CalendarDatabaseGateway extends AbstractDatabaseGateway<CalendarDay> {

    /**
     * Indexes must match the column order of the calendar SQL files: the date is read at index 0,
     * before service code and color.
     */
    private static final int COL_SERVICE_CODE = 1;
    private static final int COL_SERVICE_COLOR = 2;
    private static final int COL_DATE = 0;

    public CalendarDatabaseGateway() {
        super("calendar");
    }

    public Single<List<CalendarDay>> select(final long routeId, final Date startDate) {
        final Single<Cursor> cursor = queryFile(
                "select_by_route_days.sql",
                "@routeId", routeId, "@date", formatDate(startDate));
        return cursor.map(list());
    }

    /**
     * Same parameters as select, but the result goes through firstOptional, so callers must handle
     * the case where no day is found.
     */
    public Single<Optional<CalendarDay>> firstNext(final long routeId, final Date startDate) {
        final Single<Cursor> cursor = queryFile(
                "select_next_by_route_days.sql",
                "@routeId", routeId, "@date", formatDate(startDate));
        return cursor.map(firstOptional());
    }

    @Override
    public CalendarDay getSingleFromCursor(final Cursor cursor) {
        return new CalendarDay.Builder()
                .setDay(parseDate(cursor.getString(COL_DATE)))
                .setServiceCode(cursor.getString(COL_SERVICE_CODE))
                .setServiceColor(cursor.getInt(COL_SERVICE_COLOR))
                .build();
    }

}
