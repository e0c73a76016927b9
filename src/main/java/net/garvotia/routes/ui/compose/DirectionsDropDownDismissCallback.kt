/*
 * Collapses a dropdown when invoked by setting the shared expanded state to false.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.runtime.MutableState

private class DirectionsDropDownDismissCallback(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
  override operator fun invoke() {
    expanded.value = false
  }
}
