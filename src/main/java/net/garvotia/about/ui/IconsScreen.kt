/*
 * Shows a scrolling list of rows, each with an icon and a label, built from two parallel resource
 * arrays: a string array of labels and a typed array of drawable IDs read by loadIconResIds. The
 * label array sets the item count, and each index picks both the label and the icon, so the icon
 * array needs at least as many entries as the label array, in the same order.
 */
package net.garvotia.about.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

@Composable
fun IconsScreen(
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal
    ),
) {
    val context = LocalContext.current
    // Resolved again on every recomposition; the array is small, so no remember is used here.
    val iconsLabel = context.resources.getStringArray(R.array.icons_label)
    val iconResIds = context.loadIconResIds()

    LazyColumn {
        // Row count comes from the labels alone, e.g. 5 labels give 5 rows and use icon IDs 0 to
        // 4.
        items(iconsLabel.size) { index ->
            Column(
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .padding(contentPaddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
                ) {
                    Icon(
                        painter = painterResource(iconResIds[index]),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = iconsLabel[index],
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Dividers go only between rows, e.g. with 3 labels they follow rows 0 and 1, never
            // the last.
            if (index < iconsLabel.lastIndex) {
                HorizontalDivider()
            }
        }
    }
}

/**
 * Each entry's resource ID is copied into a plain IntArray, with 0 for entries that hold no
 * resource, so the IDs stay usable after the TypedArray is recycled.
 */
private fun Context.loadIconResIds(): IntArray {
    return resources.obtainTypedArray(R.array.icons_res).run {
        val result = IntArray(length()) { index ->
            getResourceId(index, 0)
        }
        // The TypedArray must be released once read; result is already filled, so recycling here
        // is fine.
        recycle()
        result
    }
}

@Composable
private fun IconsScreenPreview() {
    AzureTheme {
        IconsScreen()
    }
}
