package net.garvotia.core.ui

import android.location.Location

/**
 * Locationable screens defines callbacks to handle locations.
 */
interface Locationable {

    /**
     * Handle a new location.
     *
     * @param location Location to handle.
     */
    fun onLocationChanged(location: Location)
}
