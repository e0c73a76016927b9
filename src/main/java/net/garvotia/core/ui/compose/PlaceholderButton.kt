/*
 * Pairs a button label with the callback invoked on click.
 */
package net.garvotia.core.ui.compose

class PlaceholderButton(
    val label: String,
    val onButtonClick: () -> Unit,
)
