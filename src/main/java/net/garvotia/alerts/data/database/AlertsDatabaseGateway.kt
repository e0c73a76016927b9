package net.garvotia.alerts.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.domain.AlertNotificationSubscriptionsRepository
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.data.gateway.database.getIntegerOrNull
import net.garvotia.data.gateway.database.getStringOrNull
import timber.log.Timber

/**
 * Reads and writes rows of the "alerts" table. Every read goes through mapTargets, so returned
 * alerts carry their entities from the separate "alertEntities" table.
 */
class AlertsDatabaseGateway : AbstractDatabaseGateway<Alert>("alerts") {

    companion object {
        /**
         * Cursor index of the type column, which getSingleFromCursor reads before building the
         * Alert. It is 4 because rows are id, title, message, summary, type, and so on, the same
         * order that getContentValues writes.
         */
        private const val COL_TYPE = 4
    }

    /**
     * Owns each alert's entities. Its insert takes the caller's writable database, so entity rows
     * join the caller's transaction.
     */
    private val alertEntitiesDatabaseGateway = AlertEntitiesDatabaseGateway()
    private val alertNotificationSubscriptionsRepository = AlertNotificationSubscriptionsRepository()

    /**
     * Runs a fresh query on every access; nothing is cached.
     */
    val all: List<Alert>
        get() = mapTargets(queryTable("alerts"))

    /**
     * Returns null when no row has this id; otherwise the single row gets its entities loaded.
     */
    fun getById(id: String): Alert? =
        getByColumn("alerts", "id", id)?.let { mapTargets(it) }

    /**
     * Only INSTANT picks the instants query; every other Type value falls through to the forecasts
     * query.
     */
    fun getByType(type: Alert.Type): List<Alert> {
        val resource = when (type) {
            Alert.Type.INSTANT -> "select_instants.sql"
            else -> "select_forecasts.sql"
        }
        return mapTargets(queryList(resource))
    }

    fun getDailyAlerts(routeCodes: String): List<Alert> {
        return mapTargets(
            queryList(
                "select_daily_alerts.sql",
                "@routeCodes", routeCodes,
            )
        )
    }

    fun getInstantOngoing(): List<Alert> {
        return mapTargets(
            queryList("select_by_instant_ongoing.sql")
        )
    }

    fun getInstantBookmarkedOngoing(): List<Alert> {
        return mapTargets(
            queryList("select_by_instant_ongoing_bookmarked.sql")
        )
    }

    fun getForecast(): List<Alert> {
        return mapTargets(
            queryList("select_by_forecast.sql")
        )
    }

    fun getForecastOngoing(): List<Alert> {
        return mapTargets(
            queryList("select_by_forecast_ongoing.sql")
        )
    }

    fun getForecastBookmarkedOngoing(): List<Alert> {
        return mapTargets(
            queryList("select_by_forecast_ongoing_bookmarked.sql")
        )
    }

    fun getForecastBookmarkedComing(): List<Alert> {
        return mapTargets(
            queryList("select_by_forecast_coming_bookmarked.sql")
        )
    }

    /**
     * Uses the same key pair as getByRouteDirectionsAndOngoing but a different query resource.
     */
    fun getByRouteAndOngoing(routeCode: String, directionCode: String): List<Alert> {
        return mapTargets(
            queryList(
                "select_by_route_and_ongoing.sql",
                "@routeCode", routeCode,
                "@directionCode", directionCode,
            )
        )
    }

    fun getByRouteDirectionsAndOngoing(
        routeCode: String,
        directionCode: String
    ): List<Alert> {
        return mapTargets(
            queryList(
                "select_by_route_direction.sql",
                "@routeCode", routeCode,
                "@directionCode", directionCode,
            )
        )
    }

    fun getByRoute(routeCode: String, directionCode: String?): List<Alert> {
        return mapTargets(
            queryList(
                "select_by_route.sql",
                "@routeCode", routeCode,
                "@directionCode", directionCode.toString(),
            )
        )
    }

    /**
     * Collects column 0 of every result row in cursor order. The cursor is closed before
     * returning, and an empty result gives an empty list.
     */
    fun getDisturbedRouteCodes(): List<String> {
        val cursor = queryCursor("select_disturbed_route_codes.sql")
        val routeCodes = mutableListOf<String>()
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                routeCodes.add(cursor.getString(0))
            }
        }
        cursor.close()
        return routeCodes
    }

    fun contains(alert: Alert): Boolean {
        // The id is escaped and quoted by sqlEscapeString before being joined into the statement.
        // Only the row count is inspected.
        val cur = queryRawCursor("SELECT 1 FROM alerts WHERE id=" + DatabaseUtils.sqlEscapeString(alert.id.toString()) + ";")
        val inDatabase = cur.count > 0
        cur.close()
        return inDatabase
    }

    /**
     * Writes the alert row and its entity rows in one transaction, so both are committed or
     * neither is. Exceptions are logged and reported but not rethrown, so the caller gets no
     * signal of failure.
     */
    fun insert(alert: Alert) {
        Timber.d("insert ${alert.id}")
        runWithWritableDatabase { writableDB ->
            writableDB.beginTransaction()
            try {
                insert(writableDB, alert)
                // A null id throws here. The catch then skips setTransactionSuccessful, and the
                // alert row inserted just before is rolled back.
                alertEntitiesDatabaseGateway.insert(writableDB, alert.id!!, alert.entities)
                writableDB.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.e(e, "insert ${e.message}")
                CrashlyticsUtils.logException(e)
            } finally {
                writableDB.endTransaction()
            }
        }
    }

    /**
     * Rewrites only the alerts row matched by id; entity rows stay as they are.
     */
    fun update(alert: Alert) {
        Timber.d("update ${alert.id}")
        runWithWritableDatabase { writableDB ->
            update(writableDB, alert)
        }
    }

    /**
     * Removes the alert's entities through the entity gateway first, then the alert row. No
     * transaction is opened, and failures are logged and swallowed.
     */
    fun delete(alertId: String) {
        Timber.d("delete ${alertId}")
        runWithWritableDatabase { writableDB ->
            try {
                alertEntitiesDatabaseGateway.delete(alertId)
                writableDB.execSQL("DELETE FROM alerts WHERE id = ?;", arrayOf<Any>(alertId))
            } catch (e: Exception) {
                Timber.e(e, "replace ${e.message}")
                CrashlyticsUtils.logException(e)
            }
        }
    }

    /**
     * Swaps the whole table contents atomically. It clears entity rows before alert rows, then
     * inserts every given alert with its entities. An empty list leaves both tables empty.
     */
    fun replace(alerts: List<Alert>) {
        Timber.d("replace")
        runWithWritableDatabase { writableDB ->
            writableDB.beginTransaction()
            try {
                writableDB.delete("alertEntities", null, null)
                writableDB.delete("alerts", null, null)
                for (alert in alerts) {
                    insert(writableDB, alert)
                    alertEntitiesDatabaseGateway.insert(writableDB, alert.id!!, alert.entities)
                }
                writableDB.setTransactionSuccessful()

                // Runs after the transaction is marked successful but before endTransaction. If
                // this call throws, the catch still falls through to endTransaction, which
                // commits.
                alertNotificationSubscriptionsRepository.unsubscribeFromOrphans()
            } catch (e: Exception) {
                Timber.e("replace ${e.message}")
                CrashlyticsUtils.logException(e)
            } finally {
                writableDB.endTransaction()
            }
        }
    }

    private fun insert(writableDB: SQLiteDatabase, alert: Alert) {
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. That result
        // is ignored here.
        writableDB.insert("alerts", null, getContentValues(alert))
    }

    private fun update(writableDB: SQLiteDatabase, alert: Alert) {
        // Matches by id and never inserts; an alert that has no row changes nothing.
        writableDB.update("alerts", getContentValues(alert), "id = ?", arrayOf(alert.id))
    }

    /**
     * Reads by fixed positions 0 to 18, so the selected columns of every query must keep this
     * order. An unknown type name makes valueOf throw. Flags count as true only when they hold
     * exactly 1.
     */
    override fun getSingleFromCursor(c: Cursor): Alert {
        val type = Alert.Type.valueOf(c.getString(COL_TYPE))
        return Alert(
            type = type,
            id = c.getString(0),
            title = c.getString(1),
            message = c.getString(2),
            summary = c.getStringOrNull(3),
            tag = Alert.Tag.fromString(c.getStringOrNull(5)),
            dateStart = c.getDateTime(6),
            dateEnd = c.getDateTime(7),
            sourceCode = c.getString(8),
            sourceLabel = c.getString(9),
            sourcePicture = c.getString(10),
            sourceVerified = c.getInt(11) == 1,
            userName = c.getString(12),
            userAvatar = c.getIntegerOrNull(13),
            userIsMe = c.getInt(14) == 1,
            likesCount = c.getInt(15),
            likedByMe = c.getInt(16) == 1,
            commentsCount = c.getInt(17),
            commentedByMe = c.getInt(18) == 1,
        )
    }

    /**
     * Keys are the table's column names. The Boolean fields are stored as integers, which
     * getSingleFromCursor compares with 1.
     */
    private fun getContentValues(alert: Alert): ContentValues {
        val values = ContentValues()
        values.put("id", alert.id)
        values.put("title", alert.title)
        values.put("message", alert.message)
        values.put("summary", alert.summary)
        values.put("type", alert.type.name)
        values.put("tag", alert.tag?.name)
        values.put("dateStart", alert.dateStart)
        values.put("dateEnd", alert.dateEnd)
        values.put("sourceCode", alert.sourceCode)
        values.put("sourceLabel", alert.sourceLabel)
        values.put("sourcePicture", alert.sourcePicture)
        values.put("sourceVerified", alert.sourceVerified)
        values.put("userName", alert.userName)
        values.put("userAvatar", alert.userAvatar)
        values.put("userIsMe", alert.userIsMe)
        values.put("likesCount", alert.likesCount)
        values.put("likedByMe", alert.likedByMe)
        values.put("commentsCount", alert.commentsCount)
        values.put("commentedByMe", alert.commentedByMe)
        return values
    }

    // Loads entities into the alerts that have an id; the given list is returned as is.
    private fun mapTargets(alerts: List<Alert>): List<Alert> {
        // The filter only decides which alerts to fill. The entities are set on the original
        // objects, so the returned list is the same one that was passed in. Alerts without an id
        // keep whatever entities they already had.
        alerts
            .filter { it.id != null }
            .forEach { mapTargets(it) }
        return alerts
    }

    private fun mapTargets(alert: Alert): Alert {
        // Overwrites the entities field on the passed object itself.
        alert.entities = alertEntitiesDatabaseGateway.getById(alert.id!!)
        return alert
    }

    /**
     * Stores a copy with the count raised by one; the caller's object keeps its old values. For
     * example, likesCount 3 is stored as 4, and calling twice stores 5.
     */
    fun like(alert: Alert) {
        runWithWritableDatabase { writableDB ->
            update(writableDB, alert.copy(
                likesCount = (alert.likesCount + 1),
                likedByMe = true,
            ))
        }
    }

    /**
     * The new count is not clamped, so likesCount 0 is stored as -1.
     */
    fun unlike(alert: Alert) {
        runWithWritableDatabase { writableDB ->
            update(writableDB, alert.copy(
                likesCount = (alert.likesCount - 1),
                likedByMe = false,
            ))
        }
    }

    /**
     * Each call adds one to the stored comment count and sets commentedByMe, whatever the flag
     * already was.
     */
    fun comment(alert: Alert) {
        runWithWritableDatabase { writableDB ->
            update(writableDB, alert.copy(
                commentsCount = (alert.commentsCount + 1),
                commentedByMe = true,
            ))
        }
    }
}
