/*
 * Corrects one place's coordinates by mutating the given Place.
 */
package net.garvotia.data.transformer

import net.garvotia.search.data.cloud.PlacesCloudGateway
import net.garvotia.search.data.model.Place

class PlacesTransformerImpl : PlacesCloudGateway.PlacesTransformer {

    override fun transform(place: Place) {
        // Patch for Aéroport
        if (place.name == "Aéroport Nantes Atlantique") {
            // Only an exact, case-sensitive name match is changed; other places pass through
            // unchanged.
            place.latitude = 47.1580251
            place.longitude = -1.6015515
        }
    }

    companion object
}
