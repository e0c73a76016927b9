package net.garvotia.core.ui.compose

import androidx.compose.runtime.Composable

/**
 * Only the title is passed.
 */
private val sectionTitleLambda1 = @Composable {
    SectionTitle(
        title = "Hello",
    )
}
