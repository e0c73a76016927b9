/*
 * Renders an alert tag as a small rounded chip, taking the title string and both colors from
 * resource ids carried by the tag, with corner radius and padding read from dimension resources.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.ui.theme.AzureTheme

/**
 * A view displaying a [Alert.Tag]
 */
@Composable
fun Tag(tag: Alert.Tag) {
    // The Surface paints the background and rounded shape, so the text only has to supply its own
    // inner padding and foreground color.
    Surface(
        shape = RoundedCornerShape(dimensionResource(R.dimen.tag_corner_radius)),
        color = colorResource(tag.backgroundColor),
    ) {
        Text(
            text = stringResource(tag.titleResId),
            modifier = Modifier
                .padding(
                    horizontal = dimensionResource(R.dimen.tag_padding_horizontal),
                    vertical = dimensionResource(R.dimen.tag_padding_vertical)
                ),
            color = colorResource(tag.foregroundColor),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Preview of the DELAY tag inside AzureTheme, so the typography comes from that theme.
 */
@Composable
@Preview
private fun TagPreview() {
    AzureTheme {
        Tag(Alert.Tag.DELAY)
    }
}
