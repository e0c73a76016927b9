/*
 * Preview that draws the compact Alert card from instantAlertSimpleEntity, held as a composable
 * lambda value that must be invoked inside a composition.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Preview of a single alert card filling the width with 16dp padding; every action callback is a
 * no-op, so taps do nothing here.
 */
private val InstantAlertSimpleEntityPreview = @Composable {
    // Named arguments bind each no-op to its slot by name, so their order here does not matter,
    // unlike the positional previews.
    Alert(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        alert = instantAlertSimpleEntity,
        onLikeClick = {},
        onCommentClick = {},
        onTranslateClick = {},
        onShareClick = {},
        onReportAsSpamClick = {},
        onReportAsInappropriateClick = {},
    )
}
