package net.garvotia.about.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import net.garvotia.about.data.file.LibrairiesFileGateway
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

/**
 * Shows each entry from LibrairiesFileGateway as a name line above a URL line in a lazy list;
 * callers can replace the default padding, which is horizontal only.
 */
@Composable
fun LibrariesScreen(
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal,
        vertical = 0.dp
    )
) {
    val context = LocalContext.current
    // This runs in the composition body with no remember, so the gateway is called again on each
    // recomposition.
    val librairies = LibrairiesFileGateway().getLibrairies(context)

    LazyColumn {
        // Items are built by count and read by index, so an empty list shows nothing.
        items(librairies.size) { index ->

            val librairie = librairies[index]
            // The first padding adds 16dp above and below; contentPaddingValues is applied inside
            // it.
            Column(
                modifier = Modifier
                    .padding(
                        horizontal = 0.dp,
                        vertical = 16.dp,
                    )
                    .padding(contentPaddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = librairie.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The URL uses the smaller style and the variant color, so it reads as secondary
                // to the name.
                Text(
                    text = librairie.url,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Dividers go only between items: with three entries, indices 0 and 1 get one and the
            // last does not.
            if (index < librairies.size - 1)
                HorizontalDivider()
        }
    }
}

@PreviewLightDark
@Composable
private fun LicensesScreenPreview() {
    AzureTheme {
        LibrariesScreen()
    }
}
