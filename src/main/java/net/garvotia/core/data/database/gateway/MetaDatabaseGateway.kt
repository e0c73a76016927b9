/*
 * Reads key/value rows from the metadata table and turns selected values into typed results:
 * strings, dates, longs, doubles and map bounds. Each typed accessor looks up one row by key
 * through getByKeySync, asserts it with !! and then converts its text value. A missing key
 * therefore throws NullPointerException rather than returning a default. Rows are built from
 * cursor columns 0 and 1, which match the projection order set in init.
 */
package net.garvotia.core.data.database.gateway

import android.database.Cursor

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import java.util.Date

import net.garvotia.core.data.model.Meta

class MetaDatabaseGateway : AbstractDatabaseGateway<Meta>("") {

    companion object {
        const val MODE_FULL = "full"
        const val MODE_LITE = "lite"
        /**
         * This order fixes the cursor indexes read in getSingleFromCursor: key at 0, value at 1.
         */
        private val PROJECTION = arrayOf("key", "value")
    }

    init {
        setProjection(PROJECTION)
    }

    class DatabaseInfo(val version: String, val mode: String)

    fun getMetas(): List<Meta> =
        getCursor("metadata").toList()

    val cityName: String
        get() = getByKeySync("city.name")!!.value

    val buildDate: Date
        get() = toDate(getByKeySync("build.date")!!)

    fun getDatabaseVersion(): String =
        getByKeySync("database.version")!!.value

    fun getDatabaseMode(): String =
        getByKeySync("database.mode")!!.value

    /**
     * Each read runs two separate key lookups, so nothing is cached between calls.
     */
    val databaseInfo: DatabaseInfo
        get() = DatabaseInfo(getDatabaseVersion(), getDatabaseMode())

    fun getMainEquipmentId(): Long =
        toLong(getByKeySync("equipments.mainEquipmentId")!!)

    fun getServiceStart(): Date =
        toDate(getByKeySync("service.start")!!)

    fun getServiceEnd(): Date =
        toDate(getByKeySync("service.end")!!)

    /**
     * LatLngBounds expects the southwest corner first, and it rejects a southern latitude above
     * the northern one.
     */
    fun getMapBounds(): LatLngBounds {
            val northEastLatitude = toDouble(getByKeySync("map.bounds.northEastLatitude")!!)
            val northEastLongitude = toDouble(getByKeySync("map.bounds.northEastLongitude")!!)
            val southWestLatitude = toDouble(getByKeySync("map.bounds.southWestLatitude")!!)
            val southWestLongitude = toDouble(getByKeySync("map.bounds.southWestLongitude")!!)

            val southwest = LatLng(southWestLatitude, southWestLongitude)
            val northEast = LatLng(northEastLatitude, northEastLongitude)

            return LatLngBounds(southwest, northEast)
        }

    /**
     * Every caller applies !! to this result, so a key with no row fails at the caller.
     */
    private fun getByKeySync(key: String): Meta? {
        return getByColumn("metadata", "key", key)
    }

    /**
     * The String overload of toDate may yield null, and !! turns that into a NullPointerException.
     */
    fun toDate(meta: Meta): Date {
        return toDate(meta.value)!!
    }

    fun toLong(meta: Meta): Long {
        return meta.value.toLong()
    }

    fun toDouble(meta: Meta): Double {
        return meta.value.toDouble()
    }

    override fun getSingleFromCursor(c: Cursor): Meta {
        val key = c.getString(0)
        val value = c.getString(1)
        return Meta(key, value)
    }

}
