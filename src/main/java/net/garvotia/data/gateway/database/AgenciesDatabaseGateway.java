package net.garvotia.data.gateway.database;

import android.database.Cursor;

import net.garvotia.data.model.Agency;

/**
 * Maps rows whose columns are id, name, URL and phone, in that order, into Agency objects.
 */
public class AgenciesDatabaseGateway extends AbstractDatabaseGateway<Agency> {

    private static int COL_ID = 0;
    private static int COL_NAME = 1;
    private static int COL_URL = 2;
    private static int COL_PHONE = 3;

    public AgenciesDatabaseGateway() {
        super("");
    }

    @Override
    public Agency getSingleFromCursor(final Cursor cursor) {
        // The Agency constructor receives the phone before the URL, unlike the column order.
        final int id = cursor.getInt(COL_ID);
        final String name = cursor.getString(COL_NAME);
        final String phone = cursor.getString(COL_PHONE);
        final String url = cursor.getString(COL_URL);
        return new Agency(id, name, phone, url);
    }
}
