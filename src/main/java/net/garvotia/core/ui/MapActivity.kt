/*
 * Gives callers that hold a MapActivity a MapController, which may be null.
 */
package net.garvotia.core.ui

import net.garvotia.core.domain.MapController

interface MapActivity {

    val mapController: MapController?
}
