/*
 * Holds a prebuilt composable lambda that shows the licences entry as an ImageText, with the
 * licences icon, a teal tint and the licences title.
 */
package net.garvotia.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import net.garvotia.R

object ComposableSingletons {

    object ImageTextLambdas {

        internal val licencesImageText: @Composable () -> Unit = {
            ImageText(
                painter = painterResource(id = R.drawable.ic_licenses),
                tintColor = colorResource(id = R.color.md_teal_500),
                title = stringResource(id = R.string.ui_about_licences_libraries),
            )
        }
    }
}
