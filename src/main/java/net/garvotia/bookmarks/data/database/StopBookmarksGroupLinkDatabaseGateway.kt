/*
 * Keeps the links between stop bookmark rows and bookmark groups in the stopBookmarkGroupLinks
 * table, one row for each bookmark id and group id pair. assignGroup adds a single link,
 * unassignGroup drops one, setBookmarks replaces the whole table, and removeBookmark clears links
 * left by deleted bookmarks. Rows are read with the table's projection and mapped by
 * getSingleFromCursor.
 */
package net.garvotia.bookmarks.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.bookmarks.data.model.StopBookmarkGroupLink
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class StopBookmarksGroupLinkDatabaseGateway : AbstractDatabaseGateway<StopBookmarkGroupLink>() {

    init {
        setProjection(StopBookmarksGroupLinksTable.PROJECTION)
    }

    fun getBookmarks() =
        getCursor(StopBookmarksGroupLinksTable.TABLE_NAME).toList()

    /**
     * Links are keyed by the bookmark row id, which a plain [Stop] doesn't carry and which is gone
     * once the bookmark is removed, so this runs after that removal and deletes the links whose
     * bookmark no longer exists.
     */
    fun removeBookmark(stop: Stop) {
        runWithWritableDatabase {
            it.delete(
                StopBookmarksGroupLinksTable.TABLE_NAME,
                "${StopBookmarksGroupLinksTable.BOOKMARK_ID} NOT IN (SELECT _id FROM stopBookmarks)",
                null
            )
        }
    }

    /**
     * CONFLICT_IGNORE skips a conflicting insert instead of raising an error. Any other exception
     * is logged, and the transaction ends without being marked successful, so nothing is written.
     */
    fun assignGroup(stop: StopBookmark, groupId: Long) {
        runWithWritableDatabase { database ->
            val values = getContentValues(stop, groupId)
            database.beginTransaction()
            try {
                database.insertWithOnConflict(
                    StopBookmarksGroupLinksTable.TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.e(e, "assignGroup ${e.message}")
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Deletes only the link between this bookmark and groupId and leaves its other groups alone.
     * If no row matches, nothing is deleted.
     */
    fun unassignGroup(stop: StopBookmark, groupId: Long) {
        runWithWritableDatabase { database ->

            database.beginTransaction()
            try {
                database.delete(
                    StopBookmarksGroupLinksTable.TABLE_NAME,
                    "${StopBookmarksGroupLinksTable.BOOKMARK_ID}=? AND ${StopBookmarksGroupLinksTable.GROUP_ID}=?",
                    arrayOf(stop.bookmarkableId.toString(), groupId.toString()),
                )
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.e(e, "unassignGroup ${e.message}")
            } finally {
                database.endTransaction()
            }
        }
    }

    fun setBookmarks(items: List<StopBookmarkGroupLink>) {
        runWithWritableDatabase { database ->
            database.delete(
                StopBookmarksGroupLinksTable.TABLE_NAME,
                null,
                null
            )

            // All inserts share one transaction and commit together at setTransactionSuccessful.
            // An exception other than SQLException ends the loop and rolls the inserts back.
            database.beginTransaction()
            try {
                for (link in items) {

                    // This per-link catch logs a rejected link and lets the loop go on with the
                    // rest.
                    try {
                        database.insertWithOnConflict(
                            StopBookmarksGroupLinksTable.TABLE_NAME, null,
                            getContentValues(link), SQLiteDatabase.CONFLICT_IGNORE
                        )
                    } catch (e: SQLException) {
                        Timber.e("insert error for $link")
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Column indices follow StopBookmarksGroupLinksTable.PROJECTION, with the bookmark id first
     * and the group id second.
     */
    override fun getSingleFromCursor(c: Cursor) = StopBookmarkGroupLink(
        bookmarkId = c.getLong(StopBookmarksGroupLinksTable.COL_BOOKMARK_ID),
        groupId = c.getLong(StopBookmarksGroupLinksTable.COL_GROUP_ID),
    )

    private fun getContentValues(link: StopBookmarkGroupLink) = ContentValues().apply {
        put(StopBookmarksGroupLinksTable.BOOKMARK_ID, link.bookmarkId)
        put(StopBookmarksGroupLinksTable.GROUP_ID, link.groupId)
    }

    /**
     * The bookmark's bookmarkableId is stored as the link's bookmark id, which is the same value
     * unassignGroup matches on.
     */
    private fun getContentValues(bookmark: StopBookmark, groupId: Long): ContentValues {
        val values = ContentValues()
        values.put(StopBookmarksGroupLinksTable.BOOKMARK_ID, bookmark.bookmarkableId)
        values.put(StopBookmarksGroupLinksTable.GROUP_ID, groupId)
        return values
    }
}
