/*
 * Lists the fifteen columns projected from the bookmarks view. COL_GROUP_ID and COL_GROUP_ORDER
 * are positions 13 and 14 of PROJECTION, and the view gateway reads columns 0 to 12 by raw
 * position, so the order is fixed.
 */
package net.garvotia.bookmarks.data.database

internal object EquipmentBookmarksView {
    const val TABLE_NAME = "equipmentBookmarksView"

    const val GROUP_ID = "groupId"
    const val GROUP_ORDER = "groupOrder"

    const val COL_GROUP_ID = 13
    const val COL_GROUP_ORDER = 14

    val PROJECTION = arrayOf(
        "_id",
        "typeId",
        "subtypeId",
        "equipmentCode",
        "equipmentName",
        "normalizedName",
        "address",
        "details",
        "phone",
        "url",
        "weight",
        "latitude",
        "longitude",
        GROUP_ID,
        GROUP_ORDER
    )
}
