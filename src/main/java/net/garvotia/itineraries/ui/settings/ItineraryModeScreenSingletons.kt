/*
 * Holds two fixed composable lambdas for the itinerary mode screen. The first is a medium label
 * for the ban option, run in a RowScope. The second shows ItineraryModeDialogScreen with the app
 * bar and options shown, back hidden, and nothing hidden or disabled.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.garvotia.R

@Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming")
internal object ItineraryModeScreenSingletons {
    // <editor-fold desc="Public properties">
    val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.ui_itineraries_transportMode_ban),
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Every callback is empty, so taps in this screen change no state.
     */
    val `lambda-2`: @Composable (() -> Unit) = {
        ItineraryModeDialogScreen(
            contentPadding = PaddingValues(),
            hiddenOptions = emptyList(),
            disabledOptions = emptyList(),
            appBarVisible = true,
            optionsVisible = true,
            backVisible = false,
            onSetCheck = {},
            onSetUncheck = {},
            onBanLines = {},
            onResetOptions = {},
        )
    }
    // </editor-fold>
}
