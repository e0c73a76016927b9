/*
 * Pairs a from and a to LatLngExt, both reassignable after construction.
 */
package net.garvotia.itineraries.data.model

import net.garvotia.core.data.model.LatLngExt

data class ItineraryHistory(
    var from: LatLngExt,
    var to: LatLngExt
)
