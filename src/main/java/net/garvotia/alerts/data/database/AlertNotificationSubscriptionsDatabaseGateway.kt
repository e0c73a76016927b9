/*
 * Keeps a set of alert ids in a one-column table, with lookup, insert and delete by id, and a
 * query for ids whose row is gone from the alerts table. Every read goes through the projection
 * set in init and through getSingleFromCursor.
 */
package net.garvotia.alerts.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway

/**
 * The ids of the alerts whose new comments the user follows (table alertNotificationSubscriptions
 * of alerts.db).
 */
class AlertNotificationSubscriptionsDatabaseGateway : AbstractDatabaseGateway<String>() {

    /**
     * The projection holds only the id column, which is why getSingleFromCursor reads index 0.
     */
    init {
        setProjection(arrayOf(COLUMN_ALERT_ID))
    }

    /**
     * The subscriptions whose alert is no longer stored.
     */
    val orphans: List<String>
        get() = queryRawCursor(
            "SELECT $COLUMN_ALERT_ID FROM $TABLE_NAME WHERE $COLUMN_ALERT_ID NOT IN (SELECT id FROM alerts);"
        ).toList()

    /**
     * True when the cursor for this id holds exactly one row, as isOne reports.
     */
    fun get(alertId: String): Boolean = getCursor(TABLE_NAME, COLUMN_ALERT_ID, alertId).isOne()

    /**
     * CONFLICT_IGNORE skips a row that breaks a table constraint instead of throwing.
     */
    fun insert(alertId: String) {
        runWithWritableDatabase { db ->
            db.insertWithOnConflict(
                TABLE_NAME,
                null,
                ContentValues().apply { put(COLUMN_ALERT_ID, alertId) },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        }
    }

    fun delete(alertId: String) {
        runWithWritableDatabase { db ->
            db.delete(TABLE_NAME, "$COLUMN_ALERT_ID = ?", arrayOf(alertId))
        }
    }

    /**
     * Column 0 is the only projected column, both here and in the orphans query.
     */
    override fun getSingleFromCursor(cursor: Cursor): String = cursor.getString(0)

    companion object {
        private const val TABLE_NAME = "alertNotificationSubscriptions"
        private const val COLUMN_ALERT_ID = "alertId"
    }
}
