/*
 * Lays out top app bar actions in Compose. ActionMenu splits the shown items into buttons and an
 * overflow menu. ActionButton draws each button and opens its sub-items. ActionDropdown lists
 * items and closes itself before running the clicked one. Each composable keeps its own expanded
 * flag in remember, so the flag survives recomposition.
 */
package net.garvotia.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/**
 * Shows the actions of a top app bar: at most numIcons buttons (the overflow button included), then
 * an overflow menu with the rest, as each item's overflowMode asks.
 */
@Composable
fun ActionMenu(
    actions: List<ActionItem>,
    numIcons: Int = 3,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    val shown = actions.filter { it.overflowMode != OverflowMode.NOT_SHOWN }
    // An overflow button is needed when any item must always overflow, or when the items that
    // could be buttons outnumber numIcons.
    val needsOverflow = shown.any { it.overflowMode == OverflowMode.ALWAYS_OVERFLOW } ||
        shown.count { it.overflowMode != OverflowMode.ALWAYS_OVERFLOW } > numIcons
    // NEVER_OVERFLOW items are always buttons; IF_NECESSARY items take the places left, in order.
    var placesLeft = numIcons - (if (needsOverflow) 1 else 0) -
        shown.count { it.overflowMode == OverflowMode.NEVER_OVERFLOW }
    // placesLeft counts down only when an IF_NECESSARY item is tested, because the ||
    // short-circuits for NEVER_OVERFLOW items. Example: numIcons 3, one NEVER_OVERFLOW item and
    // three IF_NECESSARY items. 4 > 3 needs overflow, so placesLeft = 3 - 1 - 1 = 1. The first
    // IF_NECESSARY item becomes a button and the other two overflow. When NEVER_OVERFLOW items
    // alone exceed the places, placesLeft goes negative and they all stay buttons anyway.
    val (buttonItems, overflowItems) = shown.partition {
        it.overflowMode == OverflowMode.NEVER_OVERFLOW ||
            (it.overflowMode == OverflowMode.IF_NECESSARY && placesLeft-- > 0)
    }

    for (item in buttonItems) {
        ActionButton(item)
    }

    // The overflow button is drawn only when some item actually went to the menu.
    if (overflowItems.isNotEmpty()) {
        Box {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(imageVector = Icons.Default.MoreVert, contentDescription = "More")
            }
            ActionDropdown(overflowItems, menuExpanded) { menuExpanded = false }
        }
    }
}

/** A button of the bar; an item with sub-items opens them in a dropdown anchored on it. */
@Composable
private fun ActionButton(item: ActionItem) {
    var subMenuExpanded by remember { mutableStateOf(false) }
    val subItems = item.subActionItems
    // For an item with sub-items, the button opens the dropdown instead of running the item's own
    // doAction.
    val onClick = if (subItems == null) item.doAction else { { subMenuExpanded = true } }
    val name = stringResource(item.nameRes)
    Box {
        if (item.icon != null) {
            IconButton(onClick = onClick) {
                Icon(imageVector = item.icon, contentDescription = name)
            }
        } else {
            TextButton(onClick = onClick) {
                Text(name)
            }
        }
        if (subItems != null) {
            ActionDropdown(subItems, subMenuExpanded) { subMenuExpanded = false }
        }
    }
}

@Composable
private fun ActionDropdown(items: List<ActionItem>, expanded: Boolean, onDismiss: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        for (item in items) {
            // Closes the menu first, then invokes the item itself. An item's sub-items aren't
            // opened from here.
            DropdownMenuItem(
                text = { Text(stringResource(item.nameRes)) },
                onClick = {
                    onDismiss()
                    item()
                },
            )
        }
    }
}
