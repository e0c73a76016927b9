package net.garvotia.routes.ui.compose

import net.garvotia.stops.data.model.Stop

/**
 * Click action of a stop, forwarding the stop to the click callback
 */
internal class StopClickAction(
    private val onStopClick: (Stop) -> Unit,
    private val stop: Stop
) : () -> Unit {
    /**
     * Always forwards the same stop given at construction.
     */
    override fun invoke() {
        onStopClick(stop)
    }
}
