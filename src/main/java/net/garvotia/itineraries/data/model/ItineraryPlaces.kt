/*
 * Wraps a collection of equipment entries as the places of an itinerary.
 */
package net.garvotia.itineraries.data.model

import net.garvotia.equipments.data.model.Equipment

data class ItineraryPlaces(
    val places: Collection<Equipment>
)
