/*
 * Stop callback that does nothing with the stop it receives.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.stops.data.model.Stop

private object PreviewStopClick : (Stop) -> Unit {
    override fun invoke(stop: Stop) {
    }
}
