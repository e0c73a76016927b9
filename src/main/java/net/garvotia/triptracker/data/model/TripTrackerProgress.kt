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
     * Destination is approaching when the next stop is the destination; with 10 stops (a count of
     * 9 hops) that means progress 9 while moving.
     */
    val isDestinationApproaching: Boolean
        get() = tripProgress == tripStopsCount && isNextStop

    /**
     * Reached once progress equals the stop count and no next stop is pending.
     */
    val isDestinationReached: Boolean
        get() = tripProgress == tripStopsCount && !isNextStop
}
