/*
 * Stateless error handler that only logs the throwable through Timber, tagged setEndPosition.
 */
package net.garvotia.itineraries.ui

import timber.log.Timber

internal object ItinerariesFragmentSetEndPositionError : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Timber.e(error, "setEndPosition ${error.message}")
    }
}
