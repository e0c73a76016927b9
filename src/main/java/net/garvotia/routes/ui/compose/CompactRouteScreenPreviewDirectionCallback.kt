/*
 * Holds a private callback that takes a Direction and does nothing with it.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.directions.data.model.Direction

private val CompactRouteScreenPreviewDirectionCallback: (Direction) -> Unit = {}
