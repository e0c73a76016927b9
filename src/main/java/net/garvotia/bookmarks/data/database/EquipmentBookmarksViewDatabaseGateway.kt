/*
 * Loads every row of the bookmarks view as an Equipment, carrying each item's group id and group
 * order. The projection set at construction decides the column order. getSingleFromCursor then
 * reads every field by its position in that order.
 */
package net.garvotia.bookmarks.data.database

import android.database.Cursor
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.data.gateway.database.getInt
import net.garvotia.data.gateway.database.getLong
import net.garvotia.equipments.data.model.Equipment

internal class EquipmentBookmarksViewDatabaseGateway : AbstractDatabaseGateway<Equipment>() {
    init {
        setProjection(EquipmentBookmarksView.PROJECTION)
    }

    fun getBookmarks(): List<Equipment> {
            return getCursor(EquipmentBookmarksView.TABLE_NAME).toList()
        }

    // Column indices follow EquipmentBookmarksView.PROJECTION
    override fun getSingleFromCursor(c: Cursor): Equipment {
        // Column 5 (normalizedName) is projected but never read. The !! throws a
        // NullPointerException out of this method when getTypeById returns null for a stored type
        // id. The group id and group order pass -1 to the imported getLong and getInt overloads.
        return Equipment(
            id = c.getLong(0),
            type = Equipment.Type.getTypeById(c.getInt(1))!!,
            name = c.getString(4),
            latitude = c.getDouble(11),
            longitude = c.getDouble(12),
            subType = c.getInt(2),
            code = c.getString(3),
            address = c.getString(6),
            details = c.getString(7),
            phone = c.getString(8),
            url = c.getString(9),
            weight = c.getFloat(10),
            groupId = c.getLong(EquipmentBookmarksView.COL_GROUP_ID, -1),
            groupOrder = c.getInt(EquipmentBookmarksView.COL_GROUP_ORDER, -1),
        )
    }
}
