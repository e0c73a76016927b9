/*
 * Function object that passes each end location it receives to the form controller's updateEnd,
 * with no other processing.
 */
package net.garvotia.itineraries.ui

import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.domain.ItineraryFormController

internal class ItinerariesFragmentLoadEndAddress(
    private val formController: ItineraryFormController
) : (LatLngExt) -> Unit {

    override fun invoke(end: LatLngExt) {
        formController.updateEnd(end)
    }
}
