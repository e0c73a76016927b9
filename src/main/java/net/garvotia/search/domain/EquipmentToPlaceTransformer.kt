/*
 * Converts equipment records into search places through an extension function. The equipment type
 * is looked up in a fixed table to pick the place type. Id and name are copied across, along with
 * the address (or details when it is missing) and coordinates, and the amenity is always set to
 * AMENITY_EQUIPMENT.
 */
package net.garvotia.search.domain

import net.garvotia.equipments.data.model.Equipment
import net.garvotia.search.data.model.Place

object EquipmentToPlaceTransformer {
    private val TYPE_MAP: Map<Equipment.Type?, Place.Type?> =
        hashMapOf<Equipment.Type?, Place.Type?>().apply {
            put(null, Place.Type.ADDRESS)
            put(Equipment.Type.TYPE_STOP, Place.Type.STOP)
            put(Equipment.Type.TYPE_BIKE, Place.Type.BIKE)
            put(Equipment.Type.TYPE_PARK, Place.Type.PARK)
            put(Equipment.Type.TYPE_PLACE, Place.Type.FAVORITE)
            put(Equipment.Type.TYPE_EVENT, Place.Type.EVENT)
        }

    fun Equipment.toPlace(): Place {
        // A null equipment type hits its explicit ADDRESS entry; any type not in the table also
        // falls back to ADDRESS.
        val type = TYPE_MAP.getOrElse(this.type) { Place.Type.ADDRESS }
        // Uses the centroid when present, otherwise the position.
        val coordinates = centroid ?: position

        return Place(
            id,
            name,
            address ?: details,
            latitude = coordinates.latitude,
            longitude = coordinates.longitude,
            amenity = Place.AMENITY_EQUIPMENT,
            type
        )
    }
}
