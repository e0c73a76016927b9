/*
 * Stores equipment bookmarks in the local equipmentBookmarks SQLite table, with each row keyed by
 * an equipment id and a type id. Rows come either from a cloud BookmarksRecord, which replaces the
 * whole table, or from a single Equipment that is added or removed. Reads build EquipmentBookmark
 * objects from cursors through the base gateway. toggleBookmark combines the existence check with
 * the add or remove paths.
 */
package net.garvotia.bookmarks.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder

import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.bookmarks.data.model.EquipmentBookmark
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment

import timber.log.Timber

class EquipmentBookmarksDatabaseGateway : AbstractDatabaseGateway<EquipmentBookmark>() {

    /**
     * Columns are read by the index constants of EquipmentBookmarksTable, so they depend on the
     * column order of the projection set in init.
     */
    override fun getSingleFromCursor(c: Cursor): EquipmentBookmark {
        val equipmentId = c.getLong(EquipmentBookmarksTable.COL_EQUIPMENT_ID)
        val typeId = c.getInt(EquipmentBookmarksTable.COL_TYPE_ID)
        val name = c.getString(EquipmentBookmarksTable.COL_EQUIPMENT_NAME)
        return EquipmentBookmark(equipmentId, typeId, name)
    }

    /**
     * Builds the same three columns as the Equipment overload, but takes the values from a synced
     * cloud record.
     */
    private fun getContentValues(record: BookmarksRecord.EquipmentBookmarkRecord): ContentValues {
        val values = ContentValues()
        values.put("equipmentId", record.equipmentId)
        values.put("typeId", record.typeId)
        values.put("equipmentName", record.equipmentName)
        return values
    }

    private fun getContentValues(equipment: Equipment): ContentValues {
        val values = ContentValues()
        values.put("equipmentId", equipment.id)
        values.put("typeId", equipment.type.id)
        values.put("equipmentName", equipment.name)
        return values
    }

    /**
     * The projection's column order must match the indexes that getSingleFromCursor reads.
     */
    init {
        setProjection(EquipmentBookmarksTable.PROJECTION)
    }

    /**
     * Opens a cursor over the table only to count its rows, and closes it before returning.
     */
    fun hasBookmarks(): Boolean {
        val cursor = getCursor("equipmentBookmarks")
        val hasBookmarks = cursor.count > 0
        cursor.close()
        return hasBookmarks
    }

    fun getBookmarks(): List<EquipmentBookmark> {
        return getCursor("equipmentBookmarks").toList()
    }

    fun setBookmarks(items: List<BookmarksRecord.EquipmentBookmarkRecord>) {
        Timber.d("setBookmarks $items")
        // The delete runs before beginTransaction, so the table is cleared even if the later
        // inserts roll back. An empty list leaves the table empty.
        runWithWritableDatabase { db ->
            db.delete("equipmentBookmarks", null, null)
            db.beginTransaction()
            try {
                items.forEach {
                    // Each row is caught on its own, so one failing insert is logged and the
                    // remaining items are still inserted. CONFLICT_IGNORE drops rows that collide
                    // with an existing key instead of throwing.
                    try {
                        db.insertWithOnConflict(
                            "equipmentBookmarks",
                            null,
                            getContentValues(it),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    } catch (e: SQLException) {
                        Timber.e(e, "setBookmarks ${e.message}")
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun addBookmark(equipment: Equipment) {
        Timber.d("addBookmark $equipment")
        runWithWritableDatabase { db ->
            db.beginTransaction()
            try {
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so
                // the transaction still commits when no row was added.
                db.insert(
                    "equipmentBookmarks",
                    null,
                    getContentValues(equipment)
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun removeBookmark(equipment: Equipment) {
        Timber.d("removeBookmark $equipment")
        // A row is deleted only when both ids match, so equipment with the same id but another
        // type id keeps its bookmark.
        runWithWritableDatabase { db ->
            db.delete(
                "equipmentBookmarks",
                "equipmentId = ? AND typeId = ?",
                arrayOf(equipment.id.toString(), equipment.type.id.toString())
            )
        }
    }

    /**
     * Returns the new state. For equipment that is not bookmarked, isBookmarked gives false,
     * addBookmark runs and true is returned. The check and the write run as separate database
     * calls.
     */
    fun toggleBookmark(equipment: Equipment): Boolean {
        Timber.d("toggleBookmark $equipment")
        return if (isBookmarked(equipment)) {
            removeBookmark(equipment)
            false
        } else {
            addBookmark(equipment)
            true
        }
    }

    fun isBookmarked(equipment: Equipment): Boolean {
        return runWithReadableDatabase { db ->
            val queryBuilder = SQLiteQueryBuilder()
            queryBuilder.tables = "equipmentBookmarks"
            val cursor = queryBuilder
                .query(
                    db,
                    EquipmentBookmarksTable.PROJECTION,
                    "equipmentId = ? AND typeId = ?",
                    arrayOf(equipment.id.toString(), equipment.type.id.toString()),
                    null,
                    null,
                    null
                )
            // True only when exactly one row matches the equipmentId and typeId pair.
            val isBookmarked = cursor.count == 1
            cursor.close()
            isBookmarked
        }
    }
}
