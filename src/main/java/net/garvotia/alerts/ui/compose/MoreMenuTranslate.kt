/*
 * Calls the translate callback and afterwards sets menuExpanded to false, so the menu closes after
 * the choice.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.runtime.MutableState

private class MoreMenuTranslate(
    private val onTranslateClick: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onTranslateClick()
        menuExpanded.value = false
    }
}
