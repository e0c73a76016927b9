/*
 * Direction callback that does nothing with the direction it receives.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.directions.data.model.Direction

private object PreviewDirectionClick : (Direction) -> Unit {
    override fun invoke(direction: Direction) {
    }
}
