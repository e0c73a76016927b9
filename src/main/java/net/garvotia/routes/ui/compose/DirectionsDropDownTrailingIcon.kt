/*
 * Draws the Material 3 exposed-dropdown trailing icon, using the shared expanded state to show
 * whether the menu is open.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DirectionsDropDownTrailingIcon(
    private val expanded: MutableState<Boolean>
) : @Composable() () -> Unit {
  /**
   * The opt-in is required because this Material 3 API is experimental.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  override operator fun invoke() {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
  }
}
