package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.garvotia.data.model.TrafficTarget;
import net.garvotia.utils.LogUtil;

/**
 * Fonctions de persistence de la liste des cibles d'un trafic
 */
public class TrafficsTargetsDatabaseGateway extends AbstractDatabaseGateway<TrafficTarget> {

    private final static String TAG = LogUtil.makeLogTag(TrafficsTargetsDatabaseGateway.class);

    public static final String TABLE_NAME = "trafficsTargets";

    public TrafficsTargetsDatabaseGateway() {
        super(TABLE_NAME);
    }

    /**
     * Obtient les cibles d'un trafic.
     *
     * @param trafficId L'identifiant du trafic
     */
    public List<TrafficTarget> getById(String trafficId) {
        return asList(queryAsync("select_by_traffic_id.sql", "@trafficId", trafficId));
    }

    /**
     * Supprime tout le contenu de la table.
     */
    public void delete() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Ajoute les cibles d'un trafic
     *
     * @param db        La base de données
     * @param trafficId L'identifiant du trafic
     * @param targets   Les cibles
     */
    public void insert(SQLiteDatabase db, String trafficId, final List<TrafficTarget> targets) {
        // A null or empty list writes nothing.
        if (targets == null || targets.isEmpty()) {
            return;
        }
        for (final TrafficTarget target : targets) {
            // Every target is stored under the same trafficId, which is the key getById reads them
            // back by.
            db.insert(TABLE_NAME, null, getContentValues(trafficId, target));
        }
    }

    /**
     * Extrait une cible
     *
     * @param cursor Le curseur
     */
    @Override
    public TrafficTarget getSingleFromCursor(Cursor cursor) {
        final TrafficTarget trafficTarget = new TrafficTarget();
        // Column 0 is skipped. Fields are read from columns 1 to 8 in this order, so the query
        // must keep that layout.
        int cursorIndex = 1;
        trafficTarget.routeCode = cursor.getString(cursorIndex++);
        trafficTarget.routeLabel = cursor.getString(cursorIndex++);
        trafficTarget.routeColor = cursor.getString(cursorIndex++);
        trafficTarget.routeDecoration = cursor.getInt(cursorIndex++);
        trafficTarget.directionCode = cursor.getString(cursorIndex++);
        trafficTarget.directionLabel = cursor.getString(cursorIndex++);
        trafficTarget.stopCode = cursor.getString(cursorIndex++);
        trafficTarget.stopLabel = cursor.getString(cursorIndex);

        return trafficTarget;
    }

    private ContentValues getContentValues(final String trafficId, final TrafficTarget trafficTarget) {
        final ContentValues targetValues = new ContentValues();
        targetValues.put("trafficId", trafficId);
        targetValues.put("routeCode", trafficTarget.routeCode);
        targetValues.put("routeLabel", trafficTarget.routeLabel);
        targetValues.put("routeColor", trafficTarget.routeColor);
        targetValues.put("routeDecoration", trafficTarget.routeDecoration);

        targetValues.put("directionCode", trafficTarget.directionCode);
        targetValues.put("directionLabel", trafficTarget.directionLabel);

        targetValues.put("stopCode", trafficTarget.stopCode);
        targetValues.put("stopLabel", trafficTarget.stopLabel);

        return targetValues;
    }

}
