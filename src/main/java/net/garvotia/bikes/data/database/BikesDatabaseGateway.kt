/*
 * Maps bikes to rows of the equipments table and back. insert replaces every row whose typeId is
 * the bike type with the given list inside one transaction. getSingleFromCursor rebuilds a Bike
 * from a row by column position and fills fields that the table lacks with fixed defaults.
 */
package net.garvotia.bikes.data.database

import android.content.ContentValues
import android.database.Cursor
import net.garvotia.bikes.data.model.Bike
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.normalize
import net.garvotia.data.gateway.database.getStringOrNull
import net.garvotia.equipments.data.model.Equipment
import timber.log.Timber
import java.util.Date

class BikesDatabaseGateway : AbstractDatabaseGateway<Bike>("") {

    /**
     * Synchronized so two inserts on the same gateway cannot interleave their delete and insert
     * steps.
     */
    @Synchronized
    fun insert(items: List<Bike>) {
        Timber.i("insert ${items.size} items")
        runWithWritableDatabase { db ->
            db.beginTransaction()
            try {
                // Clearing old bike rows first makes the write a full replacement, so an empty
                // list leaves no bike rows.
                db.delete(
                    "equipments",
                    "typeId=?",
                    arrayOf(Equipment.Type.TYPE_BIKE.id.toString())
                )

                for (item in items) {
                    val values = getContentValues(item)
                    db.insert("equipments", null, values)
                }

                // Without this call endTransaction rolls back, so any exception before it also
                // discards the delete.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    internal fun getContentValues(bike: Bike): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("_id", bike.id)
        contentValues.put("typeId", Equipment.Type.TYPE_BIKE.id)
        contentValues.put("equipmentName", bike.name)
        contentValues.put("normalizedName", bike.name.normalize())
        contentValues.put("address", bike.address)
        contentValues.put("phone", bike.phone)
        contentValues.put("url", bike.url)
        contentValues.put("latitude", bike.latitude)
        contentValues.put("longitude", bike.longitude)
        return contentValues
    }

    // Column indexes of the equipments table
    override fun getSingleFromCursor(c: Cursor) = Bike(
        c.getLong(0),
        c.getString(4),
        c.getString(6),
        Bike.Status.UNKNOWN,
        c.getStringOrNull(8),
        c.getStringOrNull(9),
        false,
        0,
        0,
        Date(),
        c.getDouble(11),
        c.getDouble(12),
    )

}
