package net.garvotia.triptracker.data.model

import java.util.Date

import net.garvotia.alerts.data.model.Alert
import net.garvotia.routes.data.model.TripStop
import net.garvotia.stops.data.model.Stop

data class TripTrackerProgress(
    val originStop: Stop,
    val stop: TripStop?,
    val isNextStop: Boolean,
    val destinationStop: TripStop,
    val tripProgress: Int,
    val tripStopsCount: Int,
    val eta: Date? = null,
    val tag: Alert.Tag? = null
) {
    /**
     * Destination is approaching when only the last stop remains and it is the next one; with 10
     * stops that means progress 9.
     */
    val isDestinationApproaching: Boolean
        get() = tripProgress == tripStopsCount - 1 && isNextStop

    /**
     * Reached once progress equals the stop count and no next stop is pending.
     */
    val isDestinationReached: Boolean
        get() = tripProgress == tripStopsCount && !isNextStop
}
