/*
 * Holds a parking facility's description, occupancy counts, status and coordinates, with each
 * field bound to a JSON key through Gson annotations. A factory builds a placeholder Park from an
 * Equipment record, copying its identity, address, details and position while zeroing every count.
 */
package net.garvotia.parks.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.garvotia.equipments.data.model.Equipment

data class Park(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("details")
    val details: String? = null,
    @SerializedName("status")
    val status: Status,
    @SerializedName("capacity")
    val capacity: Int,
    @SerializedName("spaces")
    val spaces: Int,
    @SerializedName("completeLevel")
    val completeLevel: Int,
    @SerializedName("timestamp")
    val timestamp: Date,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
) {

    /**
     * UNKNOWN is the value the factory assigns when no live status exists.
     */
    enum class Status {
        UNKNOWN,
        OPEN,
        SUBSCRIBERS,
        CLOSED
    }

    companion object {
        /**
         * The placeholder reuses the equipment's id, leaves phone and url null, and stamps
         * timestamp with the time of this call.
         */
        fun createInvalidWithEquipment(equipment: Equipment): Park {
            return Park(
                id = equipment.id,
                name = equipment.name,
                address = equipment.address,
                details = equipment.details,
                status = Status.UNKNOWN,
                capacity = 0,
                spaces = 0,
                completeLevel = 0,
                timestamp = Date(),
                latitude = equipment.latitude,
                longitude = equipment.longitude
            )
        }
    }
}
