/*
 * Reads a single stop bookmark row by id: queryFirst runs a named SQL file with the id bound to
 * "@id", and getSingleFromCursor turns that row into a StopBookmarkRaw.
 */
package net.garvotia.bookmarks.data.database

import android.database.Cursor

import net.garvotia.bookmarks.data.model.StopBookmarkRaw
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway

class StopBookmarksRawDatabaseGateway : AbstractDatabaseGateway<StopBookmarkRaw>("stops") {

    fun stopBookmarkRaw(stopBookmarkId: Long) = queryFirst(
        "select_stop_bookmarks_raw_by_id.sql",
        "@id",
        stopBookmarkId,
    )

    /**
     * Columns are read by position, so the SQL must select id, route code, direction code and stop
     * code in that order.
     */
    override fun getSingleFromCursor(c: Cursor) = StopBookmarkRaw(
        id = c.getLong(0),
        routeCode = c.getString(1),
        directionCode = c.getString(2),
        stopCode = c.getString(3),
    )
}
