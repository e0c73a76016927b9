/*
 * Draws a full-width row with a 40dp icon on the left and a title, plus an optional subtitle, on
 * the right. The outer modifier fills the row with the given color inside the given shape. When a
 * url is given, a click on the row opens that url through an ACTION_VIEW intent started from the
 * current Context. The preview renders six variants under AzureTheme in both day and night mode.
 */
package net.garvotia.core.ui

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

@Composable
fun ImageText(
    modifier: Modifier = Modifier,
    painter: Painter,
    color: Color = Color.Unspecified,
    shape: Shape = MaterialTheme.shapes.extraSmall,
    tintColor: Color? = null,
    title: String,
    subtitle: String? = null,
    url: String? = null,
) {
    val context = LocalContext.current
    // Clipping to the shape comes first, so the background and the click ripple added below stay
    // inside the shape and do not spill past rounded corners.
    val clickableModifier = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(color, shape)
        .let {
            // When url is null, the modifier is returned unchanged, so the row gets no click
            // handling and no ripple. The string is passed to Uri.parse as it is.
            if (url != null) it.clickable {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(url)
                    )
                )
            } else it
        }
    // The padding is chained after the clickable modifier, so the padded area is also part of the
    // click target. The 64dp minimum keeps single-line rows the same height as rows with a
    // subtitle.
    Row(
        modifier = clickableModifier
            .requiredHeightIn(min = 64.dp)
            .padding(
                start = AzureDimens.Padding.large,
                top = AzureDimens.Padding.medium,
                end = AzureDimens.Padding.medium,
                bottom = AzureDimens.Padding.medium
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
    ) {
        // ContentScale.Inside shrinks a painter larger than 40dp to fit but never enlarges a
        // smaller one.
        Image(
            modifier = Modifier
                .size(40.dp)
                .let {
                    // With a tint, the icon is drawn in that color on a circle of the same color
                    // at 10% alpha. For example, Color.Red gives a red icon on a faint red disc.
                    // Without a tint, the icon keeps its own colors and has no backdrop.
                    if (tintColor != null) {
                        it.then(
                            Modifier
                                .clip(CircleShape)
                                .background(tintColor.copy(alpha = 0.1f))
                        )
                    } else it
                },
            painter = painter,
            contentDescription = null,
            contentScale = ContentScale.Inside,
            colorFilter = tintColor?.let { ColorFilter.tint(it) }
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = title, style = MaterialTheme.typography.bodyMedium)
            // With no subtitle, only the title is drawn, and the row's vertical centering keeps it
            // level with the icon.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Each variant below is rendered once in light mode and once in night mode.
 */
@Preview(name = "Day")
@Preview(name = "Night", uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL)
@Composable
private fun ImageTextPreview() {
    AzureTheme {
        val color = Color.Red

        Column {
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Test",
                subtitle = "Description string",
            )
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Test",
                subtitle = "With tint",
                tintColor = color,
            )
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Test",
                subtitle = "Clickable",
                url = "https://transit.example"
            )
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Background",
                color = MaterialTheme.colorScheme.errorContainer,
            )
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Background shape",
                color = MaterialTheme.colorScheme.errorContainer,
                shape = MaterialTheme.shapes.medium,
            )
            // Long strings in both the title and the subtitle show how the text wraps beside the
            // fixed-size icon.
            ImageText(
                painter = painterResource(id = R.drawable.ic_bicycle),
                title = "Very long Test very long Test very long Test very long Test very long Test another test",
                subtitle = "Very long message Very long message Very long message Very long message Very long message Very long message Very long message",
            )
        }
    }
}
