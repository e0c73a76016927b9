/*
 * Reads and writes rows of the "equipments" table, where each row is keyed by the pair of _id and
 * typeId, and builds Equipment objects from cursor rows in getSingleFromCursor using the column
 * order of PROJECTION. Lookups go through the base gateway's helpers, a SQLiteQueryBuilder with
 * bound arguments, or SQL files whose placeholder text is replaced by a quote-escaped value. Each
 * write runs inside a transaction on the writable database. remove also deletes the matching
 * equipmentBookmarks rows, insert replaces any row with the same key, and setPlaces swaps out
 * every place-type row for a list of bookmark records.
 */
package net.garvotia.bookmarks.data.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder

import java.util.Locale

import net.garvotia.bookmarks.data.model.BookmarksRecord.PlaceBookmarkRecord
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.normalize
import net.garvotia.data.gateway.database.getDoubleOrNull
import net.garvotia.equipments.data.model.Equipment

import timber.log.Timber

class EquipmentsDatabaseGateway : AbstractDatabaseGateway<Equipment>("equipments") {

    init {
        // Registered once at construction; PROJECTION fixes which columns are selected and in what
        // order.
        setProjection(PROJECTION)
    }

    fun getEquipment(id: Long, type: Equipment.Type): Equipment? {
        return getById(id, type)
    }

    fun getEquipments(
        type: Equipment.Type,
    ): List<Equipment> {
        return getByType(type).toList()
    }

    fun getEquipmentsByKeyword(keyword: String): List<Equipment> {
        return getByName(keyword).toList()
    }

    fun remove(equipments: List<Equipment>) {
        Timber.d("remove : $equipments")

        // Both deletes for every equipment share one transaction, so an exception anywhere skips
        // setTransactionSuccessful and endTransaction rolls back all of them; an empty list
        // commits nothing.
        runWithWritableDatabase { sqLiteDatabase ->
            sqLiteDatabase.beginTransaction()

            try {
                for (equipment in equipments) {
                    // Bookmark rows for the same id and type are removed together with the
                    // equipment row.
                    sqLiteDatabase.delete(
                        "equipmentBookmarks",
                        "equipmentId=? AND typeId=?",
                        arrayOf(
                            equipment.id.toString(),
                            equipment.type.id.toString(),
                        ),
                    )

                    sqLiteDatabase.delete(
                        TABLE_NAME,
                        "_id=? AND typeId=?",
                        arrayOf(
                            equipment.id.toString(),
                            equipment.type.id.toString(),
                        ),
                    )
                }
                sqLiteDatabase.setTransactionSuccessful()
            } finally {
                sqLiteDatabase.endTransaction()
            }
        }
    }

    fun update(equipment: Equipment) {
        Timber.d("update : $equipment")

        runWithWritableDatabase { sqLiteDatabase ->
            sqLiteDatabase.beginTransaction()
            try {
                // A key that matches no row updates zero rows and inserts nothing.
                sqLiteDatabase.update(
                    TABLE_NAME,
                    getContentValues(equipment),
                    "_id=? AND typeId=?",
                    arrayOf(
                        equipment.id.toString(),
                        equipment.type.id.toString()
                    )
                )

                sqLiteDatabase.setTransactionSuccessful()
            } finally {
                sqLiteDatabase.endTransaction()
            }
        }
    }

    fun getEquipmentByStopCode(stopCode: String): Equipment? {
        return getByStopCode(stopCode).first()
    }

    /**
     * @param type type des équipements souhaités
     * @return les équipements de type souhaité
     */
    fun getByType(type: Equipment.Type): Cursor {
        return getCursor(TABLE_NAME, "typeId", type.id.toString())
    }

    private fun getByName(keyword: String): Cursor {
        // The result is placed as text into a SQL file, so the order matters: for a normalized
        // "rue d'alsace-lorraine", uppercasing gives "RUE D'ALSACE-LORRAINE", spaces become "%"
        // giving "RUE%D'ALSACE-LORRAINE", the quote is doubled giving "RUE%D''ALSACE-LORRAINE",
        // and the hyphen becomes a space giving "RUE%D''ALSACE LORRAINE". Because hyphens are
        // replaced last, they turn into spaces and not into "%". Locale.ENGLISH makes the
        // uppercasing independent of the device locale.
        val normalizedKeyword = keyword.normalize()
            .uppercase(Locale.ENGLISH)
            .replace(Regex(" "), "%")
            .replace(Regex("'"), "''")
            .replace(Regex("-"), " ")

        return queryFile(
            "select_equipments_by_keyword.sql",
            "@keyword", normalizedKeyword,
        )
    }

    private fun getByStopCode(stopCode: String): Cursor {
        return queryFile(
            "select_equipment_by_stop_code.sql",
            "@stopCode", stopCode.replace("'", "''"),
        )
    }

    fun getById(id: Long, type: Equipment.Type): Equipment? {
        return runWithReadableDatabase { db ->
            val queryBuilder = SQLiteQueryBuilder()
            queryBuilder.tables = TABLE_NAME

            (
                queryBuilder
                    .query(
                        db,
                        PROJECTION,
                        "_id = ? AND typeId = ?",
                        arrayOf(id.toString(), type.id.toString()),
                        null,
                        null,
                        null
                    )
            ).first()
        }
    }

    fun getByCode(code: String, typeId: Long): Equipment? {
        return getByQuery(
            TABLE_NAME,
            PROJECTION,
            selection = "equipmentCode = ? AND typeId = ?",
            args = arrayOf(code, typeId.toString()),
        )
    }

    fun getNewId(type: Equipment.Type): Long {
        return runWithReadableDatabase { db ->
            db.beginTransaction()
            var cursor: Cursor? = null
            try {
                // The query returns one more than the highest _id of the given type. For ids 3 and
                // 7 it returns 8; for a type with no rows the cursor is empty and the result stays
                // 0.
                cursor =
                    db.rawQuery(
                        "SELECT _id+1 FROM $TABLE_NAME WHERE typeId = ? ORDER BY _id DESC LIMIT 1",
                        arrayOf(type.id.toString()),
                    )
                var id: Long = 0
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0)
                }
                db.setTransactionSuccessful()
                id
            } catch (e: Exception) {
                Timber.w("getNewId $e")
                -1L
            } finally {
                db.endTransaction()
                // cursor is still null here if rawQuery threw, hence the safe call.
                cursor?.close()
            }
        }
    }

    fun insert(equipment: Equipment) {
        Timber.d("insert : $equipment")

        runWithWritableDatabase { writableDatabase ->
            writableDatabase.beginTransaction()
            try {
                // Deleting first means inserting an equipment that already exists leaves a single
                // row holding the new values.
                writableDatabase.delete(
                    TABLE_NAME,
                    "_id=? AND typeId=?",
                    arrayOf(
                        equipment.id.toString(),
                        equipment.type.id.toString(),
                    )
                )

                writableDatabase.insert(
                    TABLE_NAME,
                    null,
                    getContentValues(equipment),
                )

                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        }
    }

    fun setPlaces(items: List<PlaceBookmarkRecord>) {
        runWithWritableDatabase { writableDatabase ->
            writableDatabase.delete(
                TABLE_NAME,
                "typeId=?",
                arrayOf(Equipment.Type.TYPE_PLACE.id.toString())
            )

            writableDatabase.beginTransaction()
            try {
                for (place in items) {
                    insertPlace(writableDatabase, place)
                }
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        }
    }

    internal fun insertPlace(
        writableDatabase: SQLiteDatabase,
        place: PlaceBookmarkRecord,
    ) {
        // A record whose id, coordinates and typeId are all zero is skipped without writing.
        if (place.equipmentId == 0L &&
            place.longitude == 0.0 &&
            place.latitude == 0.0 &&
            place.typeId == 0
        ) {
            return
        }
        try {
            // With CONFLICT_IGNORE, a record whose key already exists is dropped, so among
            // duplicates in one list the first one wins.
            writableDatabase.insertWithOnConflict(
                TABLE_NAME,
                null,
                getPlaceContentValues(place),
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        } catch (e: SQLException) {
            // The SQLException is logged and swallowed, so one bad record does not stop the loop
            // in setPlaces.
            Timber.w("insertPlace $e")
        }
    }

    /**
     * Only identity, name, address and coordinates are written; the code, details, phone, url,
     * weight, centroid and radius columns are left to whatever the table supplies.
     */
    private fun getPlaceContentValues(place: PlaceBookmarkRecord): ContentValues {
        val values = ContentValues()
        values.put("_id", place.equipmentId)
        values.put("typeId", place.typeId)
        values.put("equipmentName", place.equipmentName)
        // Stays null when the record has no name.
        values.put("normalizedName", place.equipmentName?.normalize())
        values.put("address", place.address)
        values.put("latitude", place.latitude)
        values.put("longitude", place.longitude)
        return values
    }

    /**
     * equipmentCode, subtypeId, weight, centroid and radius are not included, so update leaves
     * those columns as they were and insert leaves them to the table.
     */
    internal fun getContentValues(equipment: Equipment): ContentValues {
        val values = ContentValues()
        values.put("_id", equipment.id)
        values.put("typeId", equipment.type.id)
        values.put("equipmentName", equipment.name)
        values.put("normalizedName", equipment.normalizedName)
        values.put("address", equipment.address)
        values.put("details", equipment.details)
        values.put("phone", equipment.phone)
        values.put("url", equipment.url)
        values.put("latitude", equipment.latitude)
        values.put("longitude", equipment.longitude)
        return values
    }

    /**
     * Indices follow PROJECTION, so subType is read from index 2 and code from index 3. The !!
     * throws if typeId matches no Equipment.Type. Only the centroid columns are read as nullable.
     */
    override fun getSingleFromCursor(c: Cursor): Equipment {
        return Equipment(
            id = c.getLong(0),
            type = Equipment.Type.getTypeById(c.getInt(1))!!,
            code = c.getString(3),
            subType = c.getInt(2),
            name = c.getString(4),
            normalizedName = c.getString(5),
            address = c.getString(6),
            details = c.getString(7),
            phone = c.getString(8),
            url = c.getString(9),
            weight = c.getFloat(10),
            latitude = c.getDouble(11),
            longitude = c.getDouble(12),
            centroidLatitude = c.getDoubleOrNull(13),
            centroidLongitude = c.getDoubleOrNull(14),
            radius = c.getFloat(15),
        )
    }

    companion object {
        private const val TABLE_NAME = "equipments"

        /**
         * Changing this order or its length requires the same change to the indices in
         * getSingleFromCursor.
         */
        private val PROJECTION = arrayOf(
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
            "centroidLat",
            "centroidLng",
            "radius",
        )
    }
}
