/*
 * Renders a full-width Material card that holds a title, content supplied by the caller and an
 * optional button, along with themed preview samples. ExtendedCard stacks these three parts in a
 * padded column, always in that order. The button appears only when a CardAction is passed, and
 * its label and click handler both come from that action.
 */
package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.core.ui.theme.AzureTheme

private val extendedCardPreviewContent: @Composable ColumnScope.() -> Unit = {
    Text(text = "Hello", style = MaterialTheme.typography.bodyMedium)
}

private val extendedCardPreview = @Composable {
    ExtendedCard(
        title = "Prochains départs",
        content = extendedCardPreviewContent,
        action = CardAction(
            title = "Voir tous les horaires",
            onClickListener = {},
        ),
    )
}

@Composable
fun ExtendedCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
    action: CardAction? = null,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The column has 16dp padding on every side and a 16dp gap between children. Content runs
        // in this ColumnScope, so each child it emits is a direct child of the column and gets the
        // same 16dp gap.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
            )

            content()

            // When action is null, the column ends with the content and leaves no gap where a
            // button would go.
            if (action != null) {
                FilledTonalButton(onClick = action.onClickListener) {
                    Text(action.title)
                }
            }
        }
    }
}

@Preview
@Composable
private fun ExtendedCardPreview() {
    AzureTheme {
        ExtendedCard(
            title = "Informations",
            content = {
                Text("Informations complémentaires")
            },
            action = CardAction("Tout voir") {

            }
        )
    }
}
