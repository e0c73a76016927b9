/*
 * Renders the label for one direction entry as body-medium text, passing the name of the Direction
 * held since construction through FormatUtils.formatDirection.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.garvotia.core.domain.FormatUtils
import net.garvotia.directions.data.model.Direction

private class DirectionsDropDownItemText(
    private val item: Direction
) : @Composable() () -> Unit {
  @Composable
  override operator fun invoke() {
    Text(text = FormatUtils.formatDirection(item.name), style = MaterialTheme.typography.bodyMedium)
  }
}
