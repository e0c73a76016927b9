/*
 * Names the links table and its three columns. Each COL_ value is that column's position in
 * PROJECTION, which getSingleFromCursor relies on when reading rows.
 */
package net.garvotia.bookmarks.data.database

internal object EquipmentBookmarksGroupLinksTable {

    const val TABLE_NAME = "equipmentBookmarkGroupLinks"

    const val EQUIPMENT_ID = "equipmentId"
    const val TYPE_ID = "typeId"

    const val GROUP_ID = "groupId"

    const val COL_EQUIPMENT_ID = 0
    const val COL_TYPE_ID = 1
    const val COL_GROUP_ID = 2

    val PROJECTION = arrayOf(
        EQUIPMENT_ID,
        TYPE_ID,
        GROUP_ID
    )
}
