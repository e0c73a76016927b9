package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Typed with a ColumnScope receiver because it is passed as the content slot of ExtendedCard.
 */
private val extendedCardLambda1: @Composable ColumnScope.() -> Unit = {
    Text(text = "Hello", style = MaterialTheme.typography.bodyMedium)
}

/**
 * The footer action is a no-op, so the card's action renders but does nothing when tapped.
 */
private val extendedCardLambda2 = @Composable {
    ExtendedCard(
        title = "Prochains départs",
        content = extendedCardLambda1,
        footer = CardAction(
            title = "Voir tous les horaires",
            action = {},
        ),
    )
}
