/*
 * Calls onClick, then sets the shared menuExpanded state to false so the menu collapses.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.runtime.MutableState

private class MoreMenuItemOne(
    private val onClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onClick()
        menuExpanded.value = false
    }
}
