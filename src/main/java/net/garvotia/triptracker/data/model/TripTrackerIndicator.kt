/*
 * A tracked position with an id, coordinates, whether it is the current user, an optional alert
 * tag and a creation time in milliseconds.
 */
package net.garvotia.triptracker.data.model

import com.google.android.gms.maps.model.LatLng

import net.garvotia.alerts.data.model.Alert

data class TripTrackerIndicator(
        val id: Int,
        val latLng: LatLng,
        val isCurrentUser: Boolean,
        val tag: Alert.Tag?,
        val timestamp: Long = System.currentTimeMillis(),
)
