/*
 * Holds a private callback that takes a Stop and ignores it.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.stops.data.model.Stop

private val CompactRouteScreenPreviewStopCallback: (Stop) -> Unit = {}
