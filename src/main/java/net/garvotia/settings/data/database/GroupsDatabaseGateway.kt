/*
 * Stores bookmark groups in the local SQLite table groups and reads them back as Group objects.
 * Reads go through the cursor property, and getSingleFromCursor maps each row by the column
 * positions fixed in PROJECTION. setGroups replaces the whole table from bookmark records and
 * keeps their ids. insert, update and remove each run inside their own transaction, and update and
 * remove match rows by id.
 */
package net.garvotia.settings.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder

import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.settings.data.model.Group

import timber.log.Timber

class GroupsDatabaseGateway : AbstractDatabaseGateway<Group>("") {

    init {
        // Registers the column order that getSingleFromCursor reads by position.
        setProjection(PROJECTION)
    }

    fun getGroups(): List<Group> {
        return cursor.toList()
    }

    val cursor: Cursor
        get() = runWithReadableDatabase {
            val queryBuilder = SQLiteQueryBuilder()
            queryBuilder.tables = TABLE_GROUPS
            queryBuilder.query(
                this,
                PROJECTION,
                null,
                null,
                null,
                null,
                GROUP_FIELD_ORDER
            )
        }

    /**
     * Rebuilds the table from the given records; an empty list leaves the table empty.
     */
    fun setGroups(groupRecords: List<BookmarksRecord.GroupBookmarkRecord>) {
        Timber.i("Insert " + groupRecords)
        runWithWritableDatabase {
            // Tout O'oublier
            delete(TABLE_GROUPS, null, null)
            beginTransaction()
            for (groupRecord in groupRecords) {
                try {
                    // A record whose id is already in the table is skipped rather than overwriting
                    // the existing row, so with duplicate ids the earlier record wins.
                    insertWithOnConflict(
                        TABLE_GROUPS,
                        null,
                        getContentValues(groupRecord),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                } catch (e: Exception) {
                    // An error on one record is only logged, so the remaining records are still
                    // inserted and the transaction is still committed.
                    Timber.e(e, "insert error for $groupRecord")
                }
            }
            setTransactionSuccessful()
            endTransaction()
        }
    }

    fun insert(group: Group) {
        Timber.d("insert : $group")
        runWithWritableDatabase {
            beginTransaction()
            try {
                // These content values carry no _id column, so the id of the Group passed in is
                // not written.
                insert(TABLE_GROUPS, null, getContentValues(group))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun update(groups: List<Group>) {
        Timber.d("update : $groups")
        runWithWritableDatabase {
            beginTransaction()
            try {
                for (group in groups) {
                    val values = getContentValues(group)
                    // Binds the id as a string, so id 7 becomes "7". An id not in the table
                    // changes nothing, and an exception rolls back every update in the list.
                    update(TABLE_GROUPS, values, ID_FIELD + "=?", arrayOf(group.id.toString()))
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun update(group: Group) {
        Timber.d("update : $group")
        runWithWritableDatabase {
            beginTransaction()
            try {
                update(
                    TABLE_GROUPS,
                    getContentValues(group),
                    ID_FIELD + "=?",
                    arrayOf(group.id.toString())
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun remove(groups: List<Group>) {
        Timber.d("remove : $groups")
        runWithWritableDatabase {
            beginTransaction()
            try {
                for (group in groups) {
                    // Ids missing from the table delete nothing; an exception rolls back all
                    // deletions in the list.
                    delete(TABLE_GROUPS, ID_FIELD + "=?", arrayOf(group.id.toString()))
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    private fun getContentValues(group: Group): ContentValues {
        val values = ContentValues()
        values.put(GROUP_FIELD_NAME, group.name)
        values.put(GROUP_FIELD_ORDER, group.order)
        // Visibility is always written as 1 and is never read back into the Group.
        values.put(GROUP_FIELD_VISIBILITY, 1)
        return values
    }

    private fun getContentValues(groupRecord: BookmarksRecord.GroupBookmarkRecord): ContentValues {
        val values = ContentValues()
        // Unlike the Group variant, this one writes the record's id, so ids from the bookmark
        // records are kept.
        values.put(ID_FIELD, groupRecord.id)
        values.put(GROUP_FIELD_NAME, groupRecord.name)
        values.put(GROUP_FIELD_ORDER, groupRecord.order)
        values.put(GROUP_FIELD_VISIBILITY, 1)
        return values
    }

    override fun getSingleFromCursor(c: Cursor): Group {
        // Indexes follow PROJECTION: 0 is _id, 1 is the name and 2 is the order; column 3,
        // visibility, is not read.
        val id = c.getLong(0)
        val name = c.getString(1)
        val order = c.getInt(2)
        return Group(id, name, order)
    }

    companion object {
        private const val TABLE_GROUPS = "groups"
        private const val ID_FIELD = "_id"
        private const val GROUP_FIELD_NAME = "groupName"
        private const val GROUP_FIELD_ORDER = "groupOrder"
        private const val GROUP_FIELD_VISIBILITY = "groupVisibility"
        private val PROJECTION = arrayOf(
            ID_FIELD,
            GROUP_FIELD_NAME,
            GROUP_FIELD_ORDER,
            GROUP_FIELD_VISIBILITY
        )
    }
}
