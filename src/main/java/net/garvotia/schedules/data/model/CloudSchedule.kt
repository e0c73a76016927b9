/*
 * Gson-mapped record of one scheduled stop time, holding trip, direction and stop ids plus a
 * minutes count.
 */
package net.garvotia.schedules.data.model

import com.google.gson.annotations.SerializedName

data class CloudSchedule(
    @SerializedName("tripId") val tripId: Int,
    @SerializedName("directionId") val directionId: Int,
    @SerializedName("stopId") val stopId: Int,
    @SerializedName("minutes") val minutes: Int,
)
