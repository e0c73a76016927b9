/*
 * Renders a settings panel of three transport-mode checkbox rows: common, train and bike. It is
 * stateless: every checked state comes in as a parameter, and every toggle or filter tap goes back
 * out through a callback, so the caller owns the state and must supply new values for the rows to
 * change. The public screen builds one shared row modifier from the given padding and passes it to
 * the private row composable three times. Each row shows a label, an optional count of avoided
 * lines and an optional filter button.
 */
package net.garvotia.itineraries.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.routes.data.model.Route

@Composable
fun ItineraryModeDialogScreen(
    contentPaddingValues: PaddingValues = PaddingValues(horizontal = AzureDimens.Padding.horizontal),
    commonBannedRoutes: List<Route>,
    trainBannedRoutes: List<Route>,
    isCommonModeChecked: Boolean,
    isTrainModeChecked: Boolean,
    isBikeModeChecked: Boolean,
    onCommonModeCheck: (Boolean) -> Unit,
    onTrainModeCheck: (Boolean) -> Unit,
    onBikeModeCheck: (Boolean) -> Unit,
    onFilterClick: () -> Unit,
) {
    // Only the vertical padding is applied here; the horizontal padding is applied inside each
    // row, so a row's clickable area stays full width.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(
            top = contentPaddingValues.calculateTopPadding(),
            bottom = contentPaddingValues.calculateBottomPadding(),
        )
    ) {
        // Both sides come from the start padding, read as left-to-right. With a 16.dp start, a row
        // gets 4.dp at the start and 16.dp at the end. Compose padding must be non-negative, so
        // the start padding must be at least 12.dp.
        val modifier = Modifier
            .defaultMinSize(minHeight = 56.dp)
            .padding(
                start = contentPaddingValues.calculateStartPadding(LayoutDirection.Ltr) - 12.dp,
                end = contentPaddingValues.calculateStartPadding(LayoutDirection.Ltr)
            )

        ModeCheckbox(
            modifier = modifier,
            textResId = R.string.ui_itineraries_transportMode_common,
            bannedRoutes = commonBannedRoutes,
            isChecked = isCommonModeChecked,
            onCheck = onCommonModeCheck,
            onFilterClick = onFilterClick
        )

        ModeCheckbox(
            modifier = modifier,
            textResId = R.string.ui_itineraries_transportMode_train,
            bannedRoutes = trainBannedRoutes,
            isChecked = isTrainModeChecked,
            onCheck = onTrainModeCheck,
            onFilterClick = onFilterClick
        )

        // Passing null routes and leaving out the filter callback makes this row show neither a
        // count line nor a filter button.
        ModeCheckbox(
            modifier = modifier,
            textResId = R.string.ui_itineraries_transportMode_bike,
            bannedRoutes = null,
            isChecked = isBikeModeChecked,
            onCheck = onBikeModeCheck,
        )

    }
}

@Composable
private fun ModeCheckbox(
    modifier: Modifier = Modifier,
    @StringRes textResId: Int,
    bannedRoutes: List<Route>? = null,
    isChecked: Boolean,
    onCheck: (Boolean) -> Unit,
    onFilterClick: (() -> Unit)? = null,
) {
    // Tapping anywhere on the row reports the inverted state. The caller's modifier comes after
    // clickable, so its padding sits inside the tappable area.
    Row(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clickable { onCheck(!isChecked) }
            .then(modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box reports its own new value to the same callback, so a row tap and a box tap give
        // the caller the same result.
        Checkbox(
            checked = isChecked,
            onCheckedChange = onCheck,
        )

        // The weight makes the text take the leftover width, which pushes the optional button to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(textResId),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )

            // A null or empty list yields null and hides the line. With 2 routes, 2 both picks the
            // plural form and fills the format argument.
            val number = bannedRoutes?.size?.takeIf { it > 0 }
            if (number != null) {
                Text(
                    text = pluralStringResource(
                        R.plurals.ui_itineraries_banRoutes_lines_avoid,
                        number,
                        number,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The button appears only when a filter callback is given.
        if (onFilterClick != null) {
            TextButton(
                onClick = onFilterClick,
            ) {
                Text(
                    text = stringResource(R.string.ui_itineraries_banRoutes_settings),
                )
            }
        }
    }
}

@PreviewLightDark
@Composable
private fun ItineraryModeDialogScreenPreview() {
    AzureTheme {
        // One route per list makes the count line and filter button show on the first two rows, in
        // both light and dark previews.
        ItineraryModeDialogScreen(
            commonBannedRoutes = listOf(Route(-1, 0, "C1", "", "C1", "C1", 0, 0, 0, 0, null, null)),
            trainBannedRoutes = listOf(Route(-1, 0, "T1", "", "T1", "T1", 0, 0, 0, 0, null, null)),
            isCommonModeChecked = true,
            isTrainModeChecked = true,
            isBikeModeChecked = true,
            onCommonModeCheck = {},
            onTrainModeCheck = {},
            onBikeModeCheck = {},
            onFilterClick = {},
        )
    }
}
