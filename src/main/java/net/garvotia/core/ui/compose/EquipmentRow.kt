/*
 * Renders one equipment entry as a horizontal row: a circular coloured badge holding a tinted
 * icon, then a single-line name label. The caller supplies the name, the drawable resource and the
 * badge colour. The icon tint is chosen from the context's night-mode state. The outer padding
 * defaults to medium on every side.
 */
package net.garvotia.core.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import net.garvotia.core.domain.isNightMode
import net.garvotia.core.ui.theme.AzureDimens

@Composable
fun EquipmentRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.medium,
        vertical = AzureDimens.Padding.medium
    ),
    name: String,
    @DrawableRes iconResId: Int,
    backColor: Color
) {
    val context = LocalContext.current

    // When isNightMode returns true the glyph is drawn black, otherwise white, over backColor.
    val iconTint = if (context.isNightMode()) Color.Black else Color.White

    Row(
        modifier = modifier.padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
    ) {
        // Modifier order matters: size fixes the badge at 32dp, background fills that whole
        // circle, and the inner padding then shrinks only the glyph, leaving a coloured ring
        // around it. A null contentDescription leaves the icon without an accessibility label.
        Icon(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .background(backColor, shape = CircleShape)
                .padding(AzureDimens.Padding.medium),
            tint = iconTint
        )
        // fillMaxWidth takes the width left after the icon and spacing, and a long name is cut to
        // one line ending in an ellipsis.
        Text(
            name,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
