/*
 * Suspends while a new MapRouterController parses the given Uri into a location, which is
 * returned.
 */
package net.garvotia.itineraries.ui

import android.net.Uri

import net.garvotia.core.data.model.LatLngExt
import net.garvotia.core.domain.MapRouterController

internal suspend fun setEndPosition(uri: Uri): LatLngExt {
    return MapRouterController().parseUri(uri)
}
