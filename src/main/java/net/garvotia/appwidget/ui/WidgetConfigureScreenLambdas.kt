/*
 * Composable lambdas for the widget configure screen: an animated-scope divider and a preview of
 * the screen with no bookmarks.
 */
package net.garvotia.appwidget.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

/**
 * The AnimatedVisibilityScope receiver lets this slot into animated content; the body never uses
 * the scope.
 */
internal val animatedDivider: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    HorizontalDivider()
}

// Preview content: the screen with no bookmarks.
internal val emptyWidgetConfigureScreenPreview: @Composable (() -> Unit) = {
    WidgetConfigureScreen(
        bookmarks = emptyList(),
        onClick = { },
    )
}
