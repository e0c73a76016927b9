/*
 * Handles a failed address lookup by logging the error and clearing the requested location's label
 * and coordinates. It also marks the location non-bookmarkable and passes it to onUpdate. It then
 * calls onError and shows a long toast with a network error message.
 */
package net.garvotia.itineraries.ui

import android.widget.Toast

import net.garvotia.core.data.model.LatLngExt
import net.garvotia.core.domain.ErrorUtils

import timber.log.Timber

internal class ItinerariesFragmentLoadAddressError(
    private val requestLocation: LatLngExt,
    private val onUpdate: (LatLngExt) -> Unit,
    private val onError: () -> Unit,
    private val fragment: ItinerariesFragment
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error, "loadStartAddress ${error.message}")
        requestLocation.label = null
        requestLocation.latLng = null
        requestLocation.isBookmarkable = false
        onUpdate(requestLocation)
        onError()

        Toast.makeText(fragment.activity, ErrorUtils.getNetworkErrorMessage(error), Toast.LENGTH_LONG).show()
    }
}
