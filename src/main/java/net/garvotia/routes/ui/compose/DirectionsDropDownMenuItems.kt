/*
 * Emits one DropdownMenuItem for each direction, in list order. Each item shows the formatted
 * direction name. A click on an item closes the menu through the shared expanded state and then
 * passes that direction to onDirectionChanged.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.garvotia.core.domain.FormatUtils
import net.garvotia.directions.data.model.Direction

private class DirectionsDropDownMenuItems(
    private val directions: List<Direction>,
    private val onDirectionChanged: (Direction) -> Unit,
    private val expanded: MutableState<Boolean>
) : @Composable() (ColumnScope) -> Unit {
  @Composable
  override operator fun invoke(scope: ColumnScope) {
    // An empty list emits no items. Each lambda captures its own direction, so a click reports the
    // entry that was tapped.
    directions.forEach { direction ->
      DropdownMenuItem(
          text = { Text(text = FormatUtils.formatDirection(direction.name), style = MaterialTheme.typography.bodyMedium) },
          onClick = {
            expanded.value = false
            onDirectionChanged(direction)
          }
      )
    }
  }
}
