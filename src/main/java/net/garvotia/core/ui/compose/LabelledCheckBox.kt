/*
 * Draws a checkbox next to a text label, with the whole row handling taps rather than the box
 * alone. The caller owns the checked state: a tap reports the negated value through
 * onCheckedChange, and the box changes only after the caller passes the new value back in.
 */
package net.garvotia.core.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

private val labelledCheckBoxPreview = @Composable {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LabelledCheckBox(
            checked = false,
            onCheckedChange = { },
            label = "Bus",
        )
        LabelledCheckBox(
            checked = true,
            onCheckedChange = { },
            label = "Tram",
        )
    }
}

/**
 * A checkbox with a label.
 *
 * @param checked If the checkbox is checked or not
 * @param onCheckedChange Listener to update the check state
 * @param label CheckBox label
 * @param modifier Modifier
 */
@Composable
fun LabelledCheckBox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal,
        vertical = AzureDimens.Padding.medium
    ),
    label: String,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The caller's modifier is outermost, and clickable comes before
    // the padding so the tap area and ripple also cover the padding. The 48dp minimum height
    // applies to the row with its padding included.
    Row(
        modifier = modifier
            .clickable(onClick = { onCheckedChange.invoke(!checked) })
            .defaultMinSize(minHeight = 48.dp)
            .padding(contentPaddingValues)
        ,
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the Checkbox display-only, with no click handler of its
        // own, so a tap on the box reaches the row. The row then sends !checked, so false becomes
        // true.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
        )

        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// region Previews
@Composable
@Preview(showBackground = true)
private fun LabelledCheckBoxPreview() {
    AzureTheme {
        LabelledCheckBox(
            checked = true,
            label = "Label",
            onCheckedChange = {},
        )
    }
}
// endregion
