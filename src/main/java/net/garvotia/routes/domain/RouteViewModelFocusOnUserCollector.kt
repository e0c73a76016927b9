/*
 * Follows the user on the map: each emitted location becomes the focused point while
 * focusOnUserPosition is set, and is dropped otherwise.
 */
package net.garvotia.routes.domain

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class RouteViewModelFocusOnUserCollector(
    val viewModel: RouteViewModel,
) : FlowCollector<Location> {
    override suspend fun emit(value: Location) {
        val focusOnUserPosition = viewModel.uiState.focusOnUserPosition
        if (focusOnUserPosition) {
            // Only the state write moves to the main dispatcher; the flag check runs in the
            // collector's own context.
            withContext(Dispatchers.Main) {
                viewModel.uiState = viewModel.uiState.copy(
                    focusedLatLng = LatLng(value.latitude, value.longitude),
                )
            }
        }
    }
}
