/*
 * Names the bookmarks table and its id, type id and name columns. Each COL_ constant is that
 * column's position in PROJECTION, so the two must change together.
 */
package net.garvotia.bookmarks.data.database

internal object EquipmentBookmarksTable {

    const val TABLE_NAME = "equipmentBookmarks"

    const val EQUIPMENT_ID = "equipmentId"
    const val TYPE_ID = "typeId"
    const val EQUIPMENT_NAME = "equipmentName"

    const val COL_EQUIPMENT_ID = 0
    const val COL_TYPE_ID = 1

    const val COL_EQUIPMENT_NAME = 2

    val PROJECTION = arrayOf(
        EQUIPMENT_ID,
        TYPE_ID,
        EQUIPMENT_NAME
    )
}
