/*
 * State of a bike station, mapped from JSON by Gson: free bikes and free stands, status, contact
 * details, position and the time of the data. createInvalidWithEquipment builds a placeholder for
 * an equipment that has no station data.
 */
package net.garvotia.bikes.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.garvotia.equipments.data.model.Equipment

data class Bike(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("status")
    val status: Status,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("banking")
    val banking: Boolean,
    @SerializedName("bikes")
    val bikes: Int,
    @SerializedName("stands")
    val stands: Int,
    @SerializedName("timestamp")
    val timestamp: Date,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
) {

    /**
     * BikeCard shows counts only for OPEN; CLOSED and UNKNOWN show a status text instead.
     */
    enum class Status {
        UNKNOWN,
        OPEN,
        CLOSED
    }

    companion object {
        fun createInvalidWithEquipment(equipment: Equipment): Bike {
            // The timestamp is the time the placeholder was made, not the time of any data. Bikes
            // and stands are 0 and banking is false.
            return Bike(
                id = equipment.id,
                name = equipment.name,
                address = equipment.address,
                status = Status.UNKNOWN,
                banking = false,
                bikes = 0,
                stands = 0,
                timestamp = Date(),
                latitude = equipment.latitude,
                longitude = equipment.longitude
            )
        }
    }
}
