/*
 * Handles a click on one direction entry by collapsing the menu through the shared expanded state
 * and then passing the chosen direction to onDirectionChanged.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.MutableState

import net.garvotia.directions.data.model.Direction

private class DirectionsDropDownItemClick(
    private val onDirectionChanged: (Direction) -> Unit,
    private val item: Direction,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
  override operator fun invoke() {
    // The menu is closed before the callback runs.
    expanded.value = false
    onDirectionChanged(item)
  }
}
