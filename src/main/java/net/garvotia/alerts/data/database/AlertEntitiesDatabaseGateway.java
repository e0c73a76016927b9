package net.garvotia.alerts.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.garvotia.alerts.data.model.AlertEntity;
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway;

/**
 * Fonctions de persistence de la liste des cibles d'un trafic
 */
public class AlertEntitiesDatabaseGateway extends AbstractDatabaseGateway<AlertEntity> {

    public static final String TABLE_NAME = "alertEntities";

    /**
     * Order matters: getSingleFromCursor reads by position, skipping alertId at index 0 and taking
     * the other nine in this sequence.
     */
    private static final String[] PROJECTION = { "alertId", "routeCode", "routeLabel", "routeColor", "routeDecoration",
            "directionCode", "directionLabel", "stopCode", "stopLabel", "agencyCode" };

    public AlertEntitiesDatabaseGateway() {
        super(TABLE_NAME);
        // Queries made through getCursor return the projected columns in this order.
        setProjection(PROJECTION);
    }

    /**
     * Obtient les cibles d'un trafic.
     *
     * @param trafficId L'identifiant du trafic
     */
    public List<AlertEntity> getById(String trafficId) {
        // The trafficId is matched against the alertId column, the same key insert writes.
        return toList(getCursor(TABLE_NAME, "alertId", trafficId));
    }

    /**
     * Supprime les cibles d'un trafic.
     */
    public void delete(String alertId) {
        // Removes every target stored under that id. insert only appends rows, so replacing a
        // traffic's targets takes a delete first.
        runWithWritableDatabase((db, it) -> db.delete(TABLE_NAME, "alertId = ?", new String[] { alertId }));
    }

    /**
     * Ajoute les cibles d'un trafic
     *
     * @param db        La base de données
     * @param trafficId L'identifiant du trafic
     * @param targets   Les cibles
     */
    public void insert(SQLiteDatabase db, String trafficId, final List<AlertEntity> targets) {
        // A null or empty list writes nothing.
        if (targets == null || targets.isEmpty()) {
            return;
        }
        // Writes through the db handed in rather than through runWithWritableDatabase, so the rows
        // join whatever transaction the caller has open on it.
        for (final AlertEntity target : targets) {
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
    public AlertEntity getSingleFromCursor(Cursor cursor) {
        final AlertEntity trafficTarget = new AlertEntity();
        // Column 0 is skipped. Fields are read from columns 1 to 9 in this order, so the query
        // must keep that layout.
        int cursorIndex = 1;
        trafficTarget.setRouteCode(cursor.getString(cursorIndex++));
        trafficTarget.setRouteLabel(cursor.getString(cursorIndex++));
        trafficTarget.setRouteColor(cursor.getString(cursorIndex++));
        // routeDecoration is the one integer column. The others are read as strings.
        trafficTarget.setRouteDecoration(cursor.getInt(cursorIndex++));
        trafficTarget.setDirectionCode(cursor.getString(cursorIndex++));
        trafficTarget.setDirectionLabel(cursor.getString(cursorIndex++));
        trafficTarget.setStopCode(cursor.getString(cursorIndex++));
        trafficTarget.setStopLabel(cursor.getString(cursorIndex++));
        // Last column, so the index is not advanced.
        trafficTarget.setAgencyCode(cursor.getString(cursorIndex));

        return trafficTarget;
    }

    private ContentValues getContentValues(final String trafficId, final AlertEntity trafficTarget) {
        final ContentValues targetValues = new ContentValues();
        // The key column takes trafficId, not a field of the target. getSingleFromCursor never
        // reads it back into the entity.
        targetValues.put("alertId", trafficId);
        targetValues.put("routeCode", trafficTarget.getRouteCode());
        targetValues.put("routeLabel", trafficTarget.getRouteLabel());
        targetValues.put("routeColor", trafficTarget.getRouteColor());
        targetValues.put("routeDecoration", trafficTarget.getRouteDecoration());

        targetValues.put("directionCode", trafficTarget.getDirectionCode());
        targetValues.put("directionLabel", trafficTarget.getDirectionLabel());

        targetValues.put("stopCode", trafficTarget.getStopCode());
        targetValues.put("stopLabel", trafficTarget.getStopLabel());
        targetValues.put("agencyCode", trafficTarget.getAgencyCode());

        return targetValues;
    }

}
