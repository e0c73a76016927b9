/*
 * Stores the links between pieces of equipment and bookmark groups. Each piece of equipment is
 * keyed by its id plus its type id. Reads map each row of the links table to an
 * EquipmentBookmarkGroupLink through getSingleFromCursor. Writes can add or remove a single link,
 * drop every link of one item, or replace the whole table. Each single-link write wraps its
 * statement in a transaction that commits only if no exception was thrown.
 */
package net.garvotia.bookmarks.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import net.garvotia.bookmarks.data.model.EquipmentBookmarkGroupLink
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import timber.log.Timber

internal class EquipmentBookmarksGroupLinkDatabaseGateway :
    AbstractDatabaseGateway<EquipmentBookmarkGroupLink>() {

    init {
        // The projection fixes the column order, so the COL_ indices read in getSingleFromCursor
        // must match its positions.
        setProjection(EquipmentBookmarksGroupLinksTable.PROJECTION)
    }

    fun getBookmarks(): List<EquipmentBookmarkGroupLink> {
            return getCursor(EquipmentBookmarksGroupLinksTable.TABLE_NAME).toList()
        }

    /**
     * Matches on equipment id and type id only, so links to every group of that item go, and no
     * transaction is opened here.
     */
    fun removeBookmark(equipment: Equipment) {
        runWithWritableDatabase {
            delete(
                EquipmentBookmarksGroupLinksTable.TABLE_NAME,
                "${EquipmentBookmarksGroupLinksTable.EQUIPMENT_ID}=? AND ${EquipmentBookmarksGroupLinksTable.TYPE_ID}=? ",
                arrayOf(
                    equipment.id.toString(),
                    equipment.type.id.toString(),
                )
            )
        }
    }

    fun assignGroup(equipment: Equipment, groupId: Long) = runWithWritableDatabase {
        val values = getContentValues(equipment, groupId)
        beginTransaction()
        try {
            // With CONFLICT_IGNORE, a row rejected by a table constraint is skipped without an
            // exception being raised.
            insertWithOnConflict(
                EquipmentBookmarksGroupLinksTable.TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            setTransactionSuccessful()
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the caller sees no error. Because
            // setTransactionSuccessful was never reached, endTransaction rolls the insert back.
            Timber.e(e, "assignGroup " + e.message)
        } finally {
            endTransaction()
        }
    }

    fun unassignGroup(equipment: Equipment, groupId: Long) = runWithWritableDatabase {
        beginTransaction()
        try {
            // Also matches the group. For example, equipment 42 of type 3 linked to groups 7 and 9
            // keeps its group-9 row after unassigning 7, with arguments passed as ["42", "3",
            // "7"].
            delete(
                EquipmentBookmarksGroupLinksTable.TABLE_NAME,
                "${EquipmentBookmarksGroupLinksTable.EQUIPMENT_ID}=? AND ${EquipmentBookmarksGroupLinksTable.TYPE_ID}=? AND ${EquipmentBookmarksGroupLinksTable.GROUP_ID}=?",
                arrayOf(
                    equipment.id.toString(),
                    equipment.type.id.toString(),
                    groupId.toString()
                )
            )
            setTransactionSuccessful()
        } catch (e: Exception) {
            Timber.e(e, "unassignGroup " + e.message)
        } finally {
            endTransaction()
        }
    }


    fun setBookmarks(items: List<EquipmentBookmarkGroupLink>) = runWithWritableDatabase {
        // The clear runs before beginTransaction, so it is committed on its own and is not undone
        // if the insert loop later fails.
        delete(EquipmentBookmarksGroupLinksTable.TABLE_NAME, null, null)
        beginTransaction()
        try {
            for (link in items) {
                // A per-item SQLException is logged and the loop goes on, so the remaining links
                // are still written in the same transaction.
                try {
                    insertWithOnConflict(
                        EquipmentBookmarksGroupLinksTable.TABLE_NAME,
                        null,
                        getContentValues(link),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                } catch (e: SQLException) {
                    Timber.e("insert error for $link")
                }
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Reads by the fixed COL_ positions of EquipmentBookmarksGroupLinksTable.PROJECTION. The type
     * id is read as an Int, and both other ids as Longs.
     */
    override fun getSingleFromCursor(c: Cursor): EquipmentBookmarkGroupLink {
        return EquipmentBookmarkGroupLink(
            equipmentId = c.getLong(EquipmentBookmarksGroupLinksTable.COL_EQUIPMENT_ID),
            typeId = c.getInt(EquipmentBookmarksGroupLinksTable.COL_TYPE_ID),
            groupId = c.getLong(EquipmentBookmarksGroupLinksTable.COL_GROUP_ID),
        )
    }

    private fun getContentValues(link: EquipmentBookmarkGroupLink): ContentValues {
        val values = ContentValues()
        values.put(EquipmentBookmarksGroupLinksTable.EQUIPMENT_ID, link.equipmentId)
        values.put(  EquipmentBookmarksGroupLinksTable.TYPE_ID, link.typeId)
        values.put(EquipmentBookmarksGroupLinksTable.GROUP_ID, link.groupId)
        return values
    }

    private fun getContentValues(equipment: Equipment, groupId: Long): ContentValues {
        val values = ContentValues()
        values.put(EquipmentBookmarksGroupLinksTable.EQUIPMENT_ID, equipment.id)
        values.put(  EquipmentBookmarksGroupLinksTable.TYPE_ID, equipment.type.id)
        values.put(EquipmentBookmarksGroupLinksTable.GROUP_ID, groupId)
        return values
    }
}
