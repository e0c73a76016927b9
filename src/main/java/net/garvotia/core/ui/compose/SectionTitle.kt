/*
 * Provides the list section header: a full-width row with a small title in label style and an
 * optional widget at the end, which callers can build from a string or a resource id.
 * stickySectionHeader places the same header in a lazy list as a sticky header. attrColorResource
 * resolves that header's opaque background from a theme attribute.
 */
package net.garvotia.core.ui.compose

import android.util.TypedValue
import androidx.annotation.StringRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.core.ui.theme.AzureTypography

private val sectionTitlePreview = @Composable {
    SectionTitle(
        title = "Hello",
    )
}

@Composable
fun SectionTitle(
    @StringRes titleResId: Int,
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal,
        vertical = 0.dp
    ),
) {
    // Resolves the string and forwards it with the given padding. This overload passes no modifier
    // and no widget.
    SectionTitle(
        title = stringResource(id = titleResId),
        contentPaddingValues = contentPaddingValues,
    )
}

@Composable
fun SectionTitle(
    modifier: Modifier = Modifier,
    title: String,
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal,
        vertical = 0.dp
    ),
    widget: (@Composable () -> Unit)? = null
) {
    // The 48dp minimum height applies to the padded row. The default padding adds only horizontal
    // insets, so vertical room comes from the title's own medium padding.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .fillMaxWidth()
            .padding(contentPaddingValues),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Titre de section
        Text(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = AzureDimens.Padding.medium),
            text = title,
            style = AzureTypography.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Because the title has weight 1, the widget ends up at the row's end edge. With a null
        // widget, the title spans the whole row.
        widget?.invoke()
    }
}

@Composable
private fun attrColorResource(attr: Int): Color {
    val context = LocalContext.current
    val colorValue = TypedValue()
    // resolveRefs is true and the color is then read through resourceId, so the attribute must
    // point to a color resource rather than an inline color value.
    context.theme.resolveAttribute(attr, colorValue, true)
    return Color(ContextCompat.getColor(context, colorValue.resourceId))
}

@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.stickySectionHeader(
    @StringRes titleResId: Int,
    widget: (@Composable () -> Unit)? = null
) {
    // The header uses the theme's colorBackground so that items scrolling under the pinned header
    // are hidden, instead of showing through a transparent row.
    stickyHeader {
        SectionTitle(
            modifier = Modifier.background(attrColorResource(android.R.attr.colorBackground)),
            title = stringResource(id = titleResId),
            widget = widget
        )
    }
}

@Preview
@Composable
private fun SectionTitlePreview() {
    AzureTheme {
        SectionTitle(R.string.stations)
    }
}
