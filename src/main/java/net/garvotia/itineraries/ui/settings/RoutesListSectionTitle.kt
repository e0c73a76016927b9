/*
 * Produces a list header lambda that shows the suggestions heading, read from a string resource.
 */
package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.garvotia.R
import net.garvotia.core.ui.compose.SectionTitle

/**
 * The text is resolved with stringResource during composition, so it follows the current
 * configuration's locale.
 */
internal fun RoutesListSectionTitle(
    contentPaddingValues: PaddingValues,
): @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = stringResource(R.string.ui_itineraries_banRoutes_suggestions),
        contentPaddingValues = contentPaddingValues,
    )
}
