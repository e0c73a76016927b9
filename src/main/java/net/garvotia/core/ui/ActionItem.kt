/*
 * A menu action with a label resource, an optional icon, overflow and checked state, and optional
 * sub-actions; calling the item runs doAction.
 */
package net.garvotia.core.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class ActionItem(
    @StringRes val nameRes: Int,
    val icon: ImageVector? = null,
    val overflowMode: OverflowMode = OverflowMode.IF_NECESSARY,
    val checked: Boolean? = null,
    val subActionItems: List<ActionItem>? = null,
    val doAction: () -> Unit
) {
    operator fun invoke() {
        doAction.invoke()
    }
}
