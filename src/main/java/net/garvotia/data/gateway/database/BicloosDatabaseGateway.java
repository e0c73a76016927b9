package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Equipment;
import net.garvotia.utils.LogUtil;

/**
 * Passerelle permettant la récupération des informations des stations de vélos à louer depuis la base de données.
 */
public class BicloosDatabaseGateway extends AbstractDatabaseGateway<Bicloo> {

    private static final String TAG = LogUtil.makeLogTag(BicloosDatabaseGateway.class);

    public BicloosDatabaseGateway() {
        super("");
    }

    /**
     * Supprime toutes les informations liées aux vélos de la table des équipements et les remplace.
     *
     * @param bicloos     La liste des stations de vélos.
     */
    public synchronized void insert(final List<Bicloo> bicloos) {
        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Supprime les anciennes données
            db.delete("equipments", "typeId=?", new String[]{
                    String.valueOf(Equipment.Type.TYPE_BICLOO.getId())
            });

            for (final Bicloo bicloo : bicloos) {
                // Ignore les entrées nulles
                if (bicloo == null) {
                    continue;
                }

                final ContentValues values = getContentValues(bicloo);
                // The row is keyed by the bicloo id in "_id".
                db.insert("equipments", null, values);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param bicloo L'objet vélo dont on souhaite récupérer les données.
     * @return Les données de l'objet vélo sous forme de {@link ContentValues}.
     */
    private ContentValues getContentValues(final Bicloo bicloo) {
        final ContentValues values = new ContentValues();
        values.put("_id", bicloo.getId());
        values.put("typeId", Equipment.Type.TYPE_BICLOO.getId());
        values.put("equipmentName", bicloo.getName());
        // The normalized name holds the raw name unchanged.
        values.put("normalizedName", bicloo.getName());
        values.put("address", bicloo.getAddress());
        values.put("latitude", bicloo.getLatitude());
        values.put("longitude", bicloo.getLongitude());
        return values;
    }

    @Override
    public Bicloo getSingleFromCursor(final Cursor c) {
        final Bicloo result = new Bicloo();
        result.setId(c.getLong(0));
        result.setType(c.getInt(1));
        result.setSubType(c.getInt(2));
        result.setName(c.getString(4));
        result.setNormalizedName(c.getString(5));
        result.setAddress(c.getString(6));
        result.setDetails(c.getString(7));
        result.setPhone(c.getString(8));
        result.setUrl(c.getString(9));
        result.setWeight(c.getFloat(10));
        result.setLatitude(c.getDouble(11));
        result.setLongitude(c.getDouble(12));

        return result;
    }

}
