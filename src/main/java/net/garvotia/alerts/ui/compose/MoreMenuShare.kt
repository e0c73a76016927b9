/*
 * Calls the share callback, then sets menuExpanded to false, closing the menu after sharing.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.runtime.MutableState

private class MoreMenuShare(
    private val onShareClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onShareClick()
        menuExpanded.value = false
    }
}
