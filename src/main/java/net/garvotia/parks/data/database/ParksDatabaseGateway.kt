/*
 * Mirrors parks into the shared equipments table, tagging each row with the park equipment type.
 * Rows go in through a single insert that replaces every park row at once, and rows come back out
 * through getSingleFromCursor, which maps a cursor row into a Park.
 */
package net.garvotia.parks.data.database

import android.content.ContentValues
import android.database.Cursor
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.normalize
import net.garvotia.data.gateway.database.getStringOrNull
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.parks.data.model.Park
import timber.log.Timber
import java.util.Date

class ParksDatabaseGateway : AbstractDatabaseGateway<Park>("") {
    /**
     * Synchronized so two refreshes on one gateway cannot interleave their delete and insert
     * passes.
     */
    @Synchronized
    fun insert(items: List<Park>) {
        Timber.i("insert ${items.size} items")
        runWithWritableDatabase { database ->
            database.beginTransaction()
            // The delete and the inserts commit together. If any step throws, endTransaction rolls
            // everything back, so the old parks stay in place.
            try {
                // Remove all stored parks
                database.delete("equipments", "typeId=?", arrayOf(Equipment.Type.TYPE_PARK.id.toString()))
                // Re-insert the given parks
                for (element in items) {
                    database.insert("equipments", null, getContentValues(element))
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    private fun getContentValues(park: Park): ContentValues {
        return ContentValues().apply {
            put("_id", park.id)
            put("typeId", Equipment.Type.TYPE_PARK.id)
            put("equipmentName", park.name)
            put("normalizedName", park.name.normalize())
            put("address", park.address)
            put("phone", park.phone)
            put("details", park.details)
            put("url", park.url)
            put("latitude", park.latitude)
            put("longitude", park.longitude)
        }
    }

    /**
     * Reads by fixed column position, so it depends on the equipments table's column order rather
     * than on the names used in getContentValues. Status, the three zero values and the date are
     * not stored, so they get fixed defaults.
     */
    override fun getSingleFromCursor(c: Cursor): Park = Park(
            c.getLong(0),
            c.getString(4),
            c.getStringOrNull(6),
            c.getStringOrNull(8),
            c.getStringOrNull(9),
            c.getStringOrNull(7),
            Park.Status.UNKNOWN,
            0,
            0,
            0,
            Date(),
            c.getDouble(11),
            c.getDouble(12)
    )
}
