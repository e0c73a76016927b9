/*
 * Stores the user's stop bookmarks in the stopBookmarks table and reads them back through the
 * stopBookmarksView view, which adds stop, route and direction fields. Reads open a cursor on the
 * view and either map each row with getSingleFromCursor or only look at its count or route codes.
 * Writes go one at a time through addBookmark, removeBookmark and toggleBookmark, or in bulk
 * through setBookmarks, which fills SQL file templates with validated records. Group links kept by
 * StopBookmarksGroupLinkDatabaseGateway are not touched here.
 */
package net.garvotia.bookmarks.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.data.gateway.database.getInt
import net.garvotia.data.gateway.database.getLong
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class StopBookmarksDatabaseGateway : AbstractDatabaseGateway<StopBookmark>("stops") {

    init {
        setProjection(StopBookmarksView.PROJECTION)
    }

    fun getBookmarks(): List<StopBookmark> =
        getCursor("stopBookmarksView").toList()

    /**
     * Only the row count matters, so the cursor is closed right after it is read.
     */
    fun hasBookmarks(): Boolean = getCursor("stopBookmarksView").let {
        (it.count > 0).also { _ -> it.close() }
    }

    /**
     * The route, direction and stop ids are bound to the named placeholders of the SQL_CHECK file,
     * and isOne decides the answer from the result.
     */
    fun isBookmarked(stop: Stop): Boolean = (
        queryFile(
            SQL_CHECK,
            "@routeId",
            stop.routeId,
            "@directionCode",
            stop.directionCode,
            "@stopId",
            stop.stopId
        )
    ).isOne()

    /**
     * Returns an empty set when the view has no rows, and the cursor is closed before the set is
     * returned.
     */
    fun getBookmarksRouteCodes(): Set<String> =
        getCursor("stopBookmarksView").let {
            val routeCodes = HashSet<String>()
            if (it.count > 0) {
                while (it.moveToNext()) {
                    // The HashSet drops duplicate route codes across directions and stops.
                    val routeCode = it.getString(StopBookmarksView.COL_ROUTE_CODE)
                    routeCodes.add(routeCode)
                }
            }
            it.close()
            routeCodes
        }

    /**
     * Replaces all stored bookmarks with items. insertStop catches its own errors, so one failed
     * insert is logged and the rest still commit. Only an exception thrown outside insertStop
     * reaches this catch and rolls back the whole replacement.
     */
    fun setBookmarks(items: List<BookmarksRecord.StopBookmarkRecord>) {
        Timber.d("setBookmarks")
        runWithWritableDatabase { database: SQLiteDatabase ->
            // The delete runs inside the transaction, so a failure rolls it back with the inserts.
            database.beginTransaction()
            try {
                database.delete(
                    "stopBookmarks",
                    null,
                    null
                )

                for (bookmark in items) {
                    if (!isValid(bookmark)) {
                        Timber.w("Bookmark not valid : $bookmark")
                        continue
                    }
                    insertStop(database, bookmark)
                }
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                CrashlyticsUtils.logException(e)
                Timber.e(e, "setBookmarks " + e.message)
            } finally {
                database.endTransaction()
            }
        }
    }

    private fun getBookmark(id: Long): StopBookmark? =
        getById("stopBookmarksView", id)

    private fun insertStop(database: SQLiteDatabase, bookmark: BookmarksRecord.StopBookmarkRecord) {
        Timber.d(String.format("insertStop %s", bookmark))
        val values = mapOf<String, Any?>(
            "@id" to bookmark.id,
            "@routeCode" to bookmark.routeCode!!,
            "@directionCode" to bookmark.directionCode!!,
            "@stopCode" to bookmark.stopCode!!
        )
        val args = ArrayList<Any?>()
        // Each placeholder in the file, quoted or not, becomes a bare ? and its value is appended
        // to args in match order, so args line up with the ?s. For example, (@id, '@routeCode')
        // becomes (?, ?) with args [id, routeCode].
        val sql = INSERT_PLACEHOLDERS.replace(getQueryFromFile(SQL_INSERT)) { match ->
            args.add(values[match.groupValues[1]])
            "?"
        }

        try {
            database.execSQL(sql, args.toTypedArray())
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
            Timber.e("insertStop " + e.message)
        }
    }

    /**
     * The !! reads in insertStop rely on this check, and setBookmarks skips any record that fails
     * it.
     */
    fun isValid(bookmark: BookmarksRecord.StopBookmarkRecord): Boolean =
        bookmark.routeCode != null && bookmark.directionCode != null && bookmark.stopCode != null


    fun addBookmark(stop: Stop): StopBookmark? {
        val stopId = runWithWritableDatabase { database ->
            var id = -1L
            database.beginTransaction()
            try {
                id = database.insert("stopBookmarks", null, getContentValues(stop))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            id
        }
        // SQLiteDatabase.insert returns -1 when the row can't be inserted, which gives null.
        // Otherwise the new row id is read back through the view, so the result carries the joined
        // fields.
        return if (stopId == -1L) null else getBookmark(stopId)
    }

    /**
     * A StopBookmark knows its own row id and is deleted by _id. A plain Stop is matched on route
     * id, direction code and stop id.
     */
    fun removeBookmark(stop: Stop) {
        when (stop) {
            is StopBookmark -> removeBookmark(stop.bookmarkableId)
            else -> removeBookmark(stop.routeId, stop.directionCode, stop.stopId)
        }
    }

    /**
     * Returns null after a removal and the new bookmark after an add.
     */
    fun toggleBookmark(stop: Stop): StopBookmark? = when {
        isBookmarked(stop) -> removeBookmark(stop).let { null }
        else -> addBookmark(stop)
    }

    private fun removeBookmark(bookmarkId: Long) {
        runWithWritableDatabase { database ->
            database.delete(
                "stopBookmarks",
                String.format(
                    "%s = ?",
                    "_id"
                ), arrayOf(bookmarkId.toString())
            )
        }
    }

    private fun removeBookmark(routeId: Long, directionCode: String, stopId: Long) {
        runWithWritableDatabase { database ->
            database.delete(
                "stopBookmarks",
                String.format(
                    "%s = ? AND %s = ? AND %s = ?",
                    "routeId",
                    "directionCode",
                    "stopId"
                ),
                arrayOf(
                    routeId.toString(),
                    directionCode,
                    stopId.toString()
                )
            )
        }
    }

    private fun getContentValues(stop: Stop): ContentValues {
        val values = ContentValues()
        values.put("routeId", stop.routeId)
        values.put("directionCode", stop.directionCode)
        values.put("stopId", stop.stopId)
        return values
    }

    /**
     * Indices come from StopBookmarksView and must follow its PROJECTION order. Latitude and
     * longitude are read as floats and widened. Group id and group order use -1 as the fallback
     * value.
     */
    @Synchronized
    override fun getSingleFromCursor(c: Cursor): StopBookmark = StopBookmark(
        c.getLong(StopBookmarksView.COL_STOP_ID),
        c.getString(StopBookmarksView.COL_STOP_CODE),
        c.getFloat(StopBookmarksView.COL_LATITUDE).toDouble(),
        c.getFloat(StopBookmarksView.COL_LONGITUDE).toDouble(),
        c.getLong(StopBookmarksView.COL_EQUIPMENT_ID),
        c.getString(StopBookmarksView.COL_EQUIPMENT_NAME),
        c.getLong(StopBookmarksView.COL_ROUTE_ID),
        c.getString(StopBookmarksView.COL_ROUTE_CODE),
        c.getString(StopBookmarksView.COL_ROUTE_LETTER),
        c.getInt(StopBookmarksView.COL_ROUTE_DECORATION),
        c.getInt(StopBookmarksView.COL_ROUTE_BACK_COLOR),
        c.getInt(StopBookmarksView.COL_ROUTE_DARK_COLOR),
        c.getInt(StopBookmarksView.COL_ROUTE_LIGHT_COLOR),
        c.getInt(StopBookmarksView.COL_ROUTE_FRONT_COLOR),
        c.getLong(StopBookmarksView.COL_DIRECTION_ID),
        c.getLong(StopBookmarksView.COL_SERVICE_ID),
        c.getString(StopBookmarksView.COL_DIRECTION_NAME),
        c.getString(StopBookmarksView.COL_DIRECTION_CODE),
        0,
        0L,
        c.position,
        c.getLong(StopBookmarksView.COL_BOOKMARK_ID),
        c.getLong(StopBookmarksView.COL_GROUP_ID, -1L),
        c.getInt(StopBookmarksView.COL_GROUP_ORDER, -1),
        c.getInt(StopBookmarksView.COL_ROUTE_TYPE),
        c.getInt(StopBookmarksView.COL_ROUTE_ORDER_WEIGHT),
    )

    companion object {
        private const val SQL_INSERT = "insert_stop_bookmarks.sql"
        private const val SQL_CHECK = "select_stop_is_bookmarked.sql"
        // The optional quotes are consumed along with the placeholder, so '@routeCode' becomes ?
        // and not the literal '?'.
        private val INSERT_PLACEHOLDERS = Regex("'?(@id|@routeCode|@directionCode|@stopCode)'?")
    }
}
