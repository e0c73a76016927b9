/*
 * Reads and writes the local schedules table for a stop on a route. Query methods turn their
 * arguments into alternating placeholder-name and value pairs, pass them to named SQL files, and
 * map each row through getSingleFromCursor. insertSync stores the model returned by the cloud
 * gateway in one transaction. switchToLiteMode empties the table and marks the metadata mode as
 * lite.
 */
package net.garvotia.schedules.data.database

import android.content.ContentValues
import android.database.Cursor

import java.util.Date

import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.data.gateway.database.getStringOrNull
import net.garvotia.schedules.data.model.CloudSchedule
import net.garvotia.schedules.data.model.Schedule

import timber.log.Timber

class SchedulesDatabaseGateway : AbstractDatabaseGateway<Schedule>("schedules") {
    fun hasSchedules(routeId: Long, stopId: Long): Boolean {
        // Pairs alternate placeholder name then value; here the ids stay Long, whereas the other
        // queries convert them to strings.
        val params = arrayOf("@routeId", routeId, "@stopId", stopId)
        return queryFile("select_has_schedules_by_stop.sql", *params).isTrue()
    }

    fun getSchedules(date: Date, routeId: Long, directionCode: String, stopId: Long): List<Schedule> {
        // Only this query formats a date alone; the next and floating queries format a full
        // date-time.
        val dateParam = date.formatDate()
        val params = arrayOf("@date", dateParam, "@routeId", routeId.toString(), "@directionCode", directionCode, "@stopId", stopId.toString())
        return queryFile("select_schedules_by_stop.sql", *params).toList()
    }

    fun getNextSchedules(date: Date, routeId: Long, directionCode: String, stopId: Long, limit: Int?): List<Schedule> {
        val dateParam = date.formatDateTime()
        // For example, limit 5 becomes "LIMIT 5"; null leaves the @limit placeholder empty.
        val limitParam = if (limit == null) "" else "LIMIT $limit"
        val params =
            arrayOf("@date", dateParam, "@routeId", routeId.toString(), "@directionCode", directionCode, "@stopId", stopId.toString(), "@limit", limitParam)
        return queryFile("select_schedules_next_by_stop.sql", *params).toList()
    }

    fun getNextSchedulesSync(date: Date, routeId: Long, directionCode: String, stopId: Long, limit: Int?): List<Schedule> {
        val dateParam = date.formatDateTime()
        val limitParam = if (limit == null) "" else "LIMIT $limit"
        val params =
            arrayOf("@date", dateParam, "@routeId", routeId.toString(), "@directionCode", directionCode, "@stopId", stopId.toString(), "@limit", limitParam)
        // Same SQL file and parameters as getNextSchedules, but the rows come from queryList
        // instead of queryFile(...).toList().
        return queryList("select_schedules_next_by_stop.sql", *params)
    }

    fun getFloatingSchedules(date: Date, routeId: Long, directionCode: String, stopId: Long): List<Schedule> {
        val dateParam = date.formatDateTime()
        val params =
            arrayOf("@date", dateParam, "@routeId", routeId.toString(), "@directionCode", directionCode, "@stopId", stopId.toString())
        return queryList("select_schedules_floating_by_stop.sql", *params)
    }

    /**
     * All rows go in one transaction; if any insert throws, the error is logged, the transaction
     * rolls back, so nothing is stored, and the error is then rethrown to the caller.
     */
    fun insertSync(cloudSchedules: List<CloudSchedule>) {
        Timber.d("insert ${cloudSchedules.size}schedules")
        runWithWritableDatabase { database ->
            database.beginTransaction()
            try {
                cloudSchedules.forEach { schedule ->
                    database.insert("schedules", null, schedule.getContentValues())
                }

                // This must stay the last step in try: marked earlier, endTransaction would commit
                // rows even when a later insert throws.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.e(e, "insert")
                throw e
            } finally {
                database.endTransaction()
            }
        }
    }

    fun switchToLiteMode() {
        runWithWritableDatabase { db ->
            try {
                // Foreign keys are turned off so the mass delete is not checked against
                // constraints, then turned back on straight after.
                db.execSQL("PRAGMA foreign_keys=OFF;")
                db.execSQL("DELETE FROM schedules")
                db.execSQL("PRAGMA foreign_keys=ON;")
                // VACUUM rebuilds the database file so the space freed by the delete is returned.
                db.execSQL("VACUUM;")

                // The mode flag is set only after the delete succeeds, because an earlier throw
                // skips this line.
                db.execSQL("UPDATE metadata SET value='lite' WHERE key='database.mode';")
            } catch (e: Exception) {
                // A failure at any step is logged without its exception and not rethrown, and
                // statements that already ran are not undone here.
                Timber.e("switchToLiteMode")
            }
        }
    }

    @Synchronized
    override fun getSingleFromCursor(c: Cursor): Schedule {
        // Column indexes must match the select order in the SQL files. Column 5 must be non-null
        // or the !! throws, while columns 6 and 7 may be null.
        return Schedule(
            c.getLong(0),
            c.getString(1),
            c.getString(2),
            c.getString(3),
            c.getLong(4),
            c.getDateTime(5)!!,
            c.getDateTime(6),
            c.getStringOrNull(7),
        )
    }

    companion object {
        /**
         * Only tripId, stopId and minutes come from the cloud model, and headsign is written as an
         * explicit NULL.
         */
        private fun CloudSchedule.getContentValues(): ContentValues = ContentValues().apply {
            put("tripId", this@getContentValues.tripId)
            put("stopId", this@getContentValues.stopId)
            put("minutes", this@getContentValues.minutes)
            putNull("headsign")
        }
    }
}
