package net.garvotia.routes.ui.compose

import net.garvotia.stops.data.model.Stop

/**
 * Click action of an inactive stop, forwarding the stop to the click callback
 */
internal class InactiveStopClickAction(
    private val onStopClick: (Stop) -> Unit,
    private val stop: Stop
) : () -> Unit {
    override fun invoke() {
        // The stop captured at construction is passed, not one chosen at click time.
        onStopClick(stop)
    }
}
