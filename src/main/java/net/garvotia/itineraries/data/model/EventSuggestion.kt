/*
 * Holds a suggested event's name, address, coordinates and start and end times, plus an optional
 * package name.
 */
package net.garvotia.itineraries.data.model

import java.time.ZonedDateTime

data class EventSuggestion(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double,
    val startDate: ZonedDateTime,
    val endDate: ZonedDateTime,
    val packageName: String? = null
)
