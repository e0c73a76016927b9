/*
 * Renders one stop as a row: a route icon built from the route letter, decoration resource and
 * background color, then a column with the stop name above its formatted direction. Both text
 * lines stay on one line and end in an ellipsis when too long.
 */
package net.garvotia.core.ui.compose

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.ui.theme.AzureDimens

@Composable
fun StopRow(
        modifier: Modifier = Modifier,
        contentPadding: PaddingValues = PaddingValues(
                horizontal = AzureDimens.Padding.medium,
                vertical = AzureDimens.Padding.medium
        ),
        name: String,
        directionName: String,
        routeLetter: String,
        @ColorRes routeDecoration: Int,
        @ColorInt backColor: Int
) {
    // Padding is chained after the caller's modifier, so it applies inside any size or background
    // that modifier sets; by default it is medium on every side.
    Row(
            modifier = modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // backColor becomes the icon's routeColor, while routeDecoration is a color resource id
        // rather than a resolved color.
        RouteIcon(
                routeLetter = routeLetter, routeDecoration = routeDecoration, routeColor = backColor
        )
        // Weight 1f gives the text column the width left after the icon, so long names ellipsize
        // instead of widening the row.
        Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
            )
            // The direction goes through FormatUtils.formatDirection and is shown beneath the name
            // in a smaller, variant-colored style.
            Text(
                    text = FormatUtils.formatDirection(directionName),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
