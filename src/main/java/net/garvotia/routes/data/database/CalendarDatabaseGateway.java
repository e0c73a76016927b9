package net.garvotia.routes.data.database;

import android.database.Cursor;

import java.util.Date;
import java.util.List;

import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway;
import net.garvotia.routes.data.model.CalendarDay;
import net.garvotia.routes.data.model.Route;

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

    public List<CalendarDay> select(final long routeId, final Date startDate) {
        final Cursor cursor = queryFile(
                "select_by_route_days.sql",
                "@routeId", routeId, "@date", formatDate(startDate));
        return toList(cursor);
    }

    /**
     * Same parameters as select, but only the first day after startDate is returned, so callers
     * must handle null when no day is found.
     */
    public CalendarDay getNextServiceDay(final Route route, final Date startDate) {
        final Cursor cursor = queryFile(
                "select_next_by_route_days.sql",
                "@routeId", route.getId(), "@date", formatDate(startDate));
        return first(cursor);
    }

    /**
     * The first day after startDate when the route's direction of this code serves the stop, or
     * null.
     */
    public CalendarDay firstNext(final long routeId, final String directionCode, final long stopId, final Date startDate) {
        final String[] args = { String.valueOf(routeId), directionCode, String.valueOf(stopId), formatDate(startDate) };
        return runWithReadableDatabase((db, it) -> first(db.rawQuery(getQueryFromFile("select_next_by_stop_days.sql"), args)));
    }

    @Override
    public CalendarDay getSingleFromCursor(final Cursor cursor) {
        return new CalendarDay.Builder()
                .setDay(toDate(cursor.getString(COL_DATE)))
                .setServiceCode(cursor.getString(COL_SERVICE_CODE))
                .setServiceColor(cursor.getInt(COL_SERVICE_COLOR))
                .build();
    }

}
