/*
 * Pairs a card action's title with the callback run on click.
 */
package net.garvotia.core.ui.compose

data class CardAction(
    val title: String,
    val onClickListener: () -> Unit,
)
