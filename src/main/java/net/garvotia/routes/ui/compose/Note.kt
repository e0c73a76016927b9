/*
 * Draws a rounded card with an icon and, beside it, up to three stacked optional texts: a title, a
 * body and a dimmed tag. The nullable parameters decide which texts appear, and a non-null onClick
 * makes the whole inner row clickable. Intrinsic max widths size the card to its widest text
 * instead of stretching it across the parent.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

/**
 * Every parameter has a default, so with title, text and tag all null only the icon is drawn.
 */
@Composable
fun Note(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: ImageVector = Icons.Outlined.Info,
    title: String? = null,
    text: String? = null,
    tag: String? = null
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceBright
    ) {
        // The clickable modifier comes before the padding, so the 12dp padding is inside the touch
        // area. When onClick is null an empty Modifier is chained and the row takes no clicks.
        Row(
            modifier = Modifier
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .width(IntrinsicSize.Max)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
            verticalAlignment = Alignment.Top
        ) {
            // A null contentDescription marks the icon as decorative, so the texts beside it are
            // what carries the meaning.
            Icon(
                modifier = Modifier.size(24.dp),
                imageVector = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )
            // The column centres itself against the 24dp icon despite the row's Top alignment, so
            // a single short line sits level with the icon.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Max)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
                horizontalAlignment = Alignment.Start
            ) {
                if (title != null) {
                    Text(
                        modifier = Modifier.width(IntrinsicSize.Max),
                        text = title,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        // Title may use a second line when there is no text below it
                        maxLines = if (text == null) 2 else 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // The body allows two lines and ends in an ellipsis when it is longer, whether or
                // not a title is shown.
                if (text != null) {
                    Text(
                        modifier = Modifier.width(IntrinsicSize.Max),
                        text = text,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The tag sets no maxLines or overflow, so a long tag wraps onto as many lines as
                // it needs. It is drawn in onSurface at 60% alpha.
                if (tag != null) {
                    Text(
                        modifier = Modifier.width(IntrinsicSize.Max),
                        text = tag,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Preview(name = "Row")
@Composable
private fun NoteRowPreview() {
    AzureTheme {
        // All three texts are set here, so the preview shows the title cut to one line because
        // body text is present.
        Note(
            modifier = Modifier,
            icon = Icons.Outlined.Info,
            title = "Note title",
            text = "On line one, must fit it",
            tag = "Elément étiquette"
        )
    }
}
