/*
 * Reads equipment records of one type that lie inside a map viewport, using a gateway base class
 * bound to the "equipments" name. getEquipments passes a named SQL file and the viewport's corner
 * and center coordinates to the inherited queryList. getSingleFromCursor is the base class's
 * override point and turns one result row into an Equipment.
 */
package net.garvotia.equipments.data.database

import android.database.Cursor

import com.google.android.gms.maps.model.LatLngBounds

import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment

class EquipmentsAreaDatabaseGateway : AbstractDatabaseGateway<Equipment>("equipments") {

    fun getEquipments(type: Equipment.Type, bounds: LatLngBounds): List<Equipment> {
        // Arguments follow the SQL file as placeholder-and-value pairs. The type id is sent as a
        // string, while the coordinates are sent as doubles.
        return queryList(
            "select_equipments_by_map_area.sql",
            "@typeId", type.id.toString(),
            "@northEastLatitude", bounds.northeast.latitude,
            "@northEastLongitude", bounds.northeast.longitude,
            "@southWestLatitude", bounds.southwest.latitude,
            "@southWestLongitude", bounds.southwest.longitude,
            "@centerLatitude", bounds.center.latitude,
            "@centerLongitude", bounds.center.longitude,
        )
    }

    override fun getSingleFromCursor(c: Cursor): Equipment {
        // Columns are read by position 0 to 15, so they must match the select order in the SQL
        // file.
        val id: Long = c.getLong(0)
        // The !! throws if the lookup returns null for the stored type id.
        val type: Equipment.Type = Equipment.Type.getTypeById(c.getInt(1))!!
        val district: Int = c.getInt(2)
        val code: String? = c.getString(3)
        val name: String = c.getString(4)
        val street: String? = c.getString(5)
        val zipCode: String? = c.getString(6)
        val description: String? = c.getString(7)
        val url: String? = c.getString(8)
        val schedule: String? = c.getString(9)
        val rating: Float = c.getFloat(10)
        val latitude: Double = c.getDouble(11)
        val longitude: Double = c.getDouble(12)
        val centerLatitude: Double = c.getDouble(13)
        val centerLongitude: Double = c.getDouble(14)
        val radius: Float = c.getFloat(15)
        return Equipment(
            id = id,
            type = type,
            name = name,
            latitude = latitude,
            longitude = longitude,
            code = code,
            subType = district,
            normalizedName = street,
            address = zipCode,
            phone = url,
            details = description,
            url = schedule,
            weight = rating,
            centroidLatitude = centerLatitude,
            centroidLongitude = centerLongitude,
            radius = radius,
        )
    }
}
