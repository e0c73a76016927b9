/*
 * Suspends while reading the map bounds from a new MetaDatabaseGateway and returns them unchanged.
 */
package net.garvotia.itineraries.ui

import com.google.android.gms.maps.model.LatLngBounds

import net.garvotia.core.data.database.gateway.MetaDatabaseGateway

internal suspend fun loadMapBounds(): LatLngBounds {
    return MetaDatabaseGateway().getMapBounds()
}
