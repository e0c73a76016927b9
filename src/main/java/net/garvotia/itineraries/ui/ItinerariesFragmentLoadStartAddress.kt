/*
 * Function object that passes each start location it receives to the form controller's
 * updateStart, with no other processing.
 */
package net.garvotia.itineraries.ui

import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.domain.ItineraryFormController

internal class ItinerariesFragmentLoadStartAddress(
    private val formController: ItineraryFormController
) : (LatLngExt) -> Unit {

    override fun invoke(start: LatLngExt) {
        formController.updateStart(start)
    }
}
