/*
 * Loads the stops of one direction, ordered by stopOrder, from the tripsView view and turns each
 * row into a TripStop through one reused builder.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garvotia.data.model.TripStop;

/**
 * Persistences des trajets.
 */
public class TripsDatabaseGateway extends AbstractDatabaseGateway<TripStop> {

    /**
     * A single builder is shared across calls, so getSingleFromCursor is synchronized to keep
     * threads from interleaving setter calls on it.
     */
    private final TripStop.Builder mBuilder = new TripStop.Builder();

    public TripsDatabaseGateway() {
        super("");
    }

    public Single<List<TripStop>> getStops(final long directionId) {
        return Single.fromCallable(() -> {
            final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            final String tableName = "tripsView";
            qb.setTables(tableName);
            // Passing null for the columns selects all of them, so the fixed indexes in
            // getSingleFromCursor depend on the view's column order; directionId is bound as an
            // argument.
            return qb.query(getReadableDatabase(), null, "directionId = ? ",
                    new String[]{String.valueOf(directionId)}, null, null, "stopOrder");
        })
        .observeOn(Schedulers.computation())
        .map(list());
    }

    @Override
    public synchronized TripStop getSingleFromCursor(Cursor cursor) {
        // Columns are read by fixed index, not in sequence; indexes 8 and 11 are never read.
        mBuilder.setId(cursor.getLong(0));
        mBuilder.setDirectionId(cursor.getLong(9));
        mBuilder.setCodeArret(cursor.getString(1));
        mBuilder.setLettre(cursor.getString(7));
        mBuilder.setCodeEquipement(cursor.getString(3));
        mBuilder.setCodeLigne(cursor.getString(6));
        mBuilder.setCodeSens(cursor.getString(10));
        mBuilder.setNomArret(cursor.getString(4));
        mBuilder.setNormalizedNom(cursor.getString(5));
        mBuilder.setLatitude(cursor.getFloat(14));
        mBuilder.setLongitude(cursor.getFloat(15));
        mBuilder.setIdStation(cursor.getLong(2));
        mBuilder.setOrdre(cursor.getInt(12));
        mBuilder.setStepType(cursor.getLong(13));
        return mBuilder.build();
    }
}
