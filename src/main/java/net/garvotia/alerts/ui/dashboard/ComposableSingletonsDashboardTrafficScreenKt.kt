/*
 * Design-time previews of the traffic dashboard, each wrapping DashboardTrafficScreen in AppTheme
 * with a fixed view state, refreshing turned off and ten no-op lambdas as callbacks. The Success
 * previews differ only in which lists they fill: favorites plus both alert kinds, alerts without
 * favorites, favorites alone, or nothing. One preview shows the Error state. newRoute builds the
 * sample routes, and cancelIcon is a standalone icon lambda the previews do not use.
 */
package net.garvotia.alerts.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.IOException
import java.util.Date
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.RouteEntity

// Decorative cancel icon tinted with the surface variant color.
internal val cancelIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Cancel,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Full case: five favorite routes, including the two-character code "CD" to show a wider chip,
 * plus one general alert and one line alert, all with the current time as start date.
 */
@ThemePreviews
@Composable
private fun DashboardTrafficScreenMultipleAlertsPreview() {
    AppTheme {
        // After the named state and isRefreshing, the ten lambdas are matched by position. Kotlin
        // accepts this only while those two named arguments sit at their declared positions.
        // Reordering or adding callback parameters in DashboardTrafficScreen would silently change
        // which slot each lambda fills, so every preview here must be updated together.
        DashboardTrafficScreen(
            state = DashboardTrafficViewState.Success(
                0L,
                favoriteRoutes = listOf(
                    newRoute("A", Color.Black),
                    newRoute("B", Color.Blue),
                    newRoute("CD", Color.Green),
                    newRoute("1", Color.Red),
                    newRoute("2", Color.Magenta),
                ),
                generalAlerts = listOf(
                    Alert(
                        type = Alert.Type.INSTANT,
                        lines = "A",
                        title = "Hello world",
                        description = "Lorem ipsum",
                        tag = Alert.Tag.CROWD_HEAVY,
                        startDate = Date(),
                    ),
                ),
                lineAlerts = listOf(
                    Alert(
                        type = Alert.Type.INSTANT,
                        lines = "B ",
                        title = "Hello world",
                        description = "Lorem ipsum",
                        tag = Alert.Tag.CROWD_HEAVY,
                        startDate = Date(),
                    )
                ),
            ),
            isRefreshing = false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * Same two alerts as the first preview, but favoriteRoutes is empty, so the alert sections render
 * with no favorite route list beside them.
 */
@ThemePreviews
@Composable
private fun DashboardTrafficScreenMultipleAlertsButEmptyTagsPreview() {
    AppTheme {
        DashboardTrafficScreen(
            state = DashboardTrafficViewState.Success(
                0L,
                favoriteRoutes = emptyList(),
                generalAlerts = listOf(
                    Alert(
                        type = Alert.Type.INSTANT,
                        lines = "A",
                        title = "Hello world",
                        description = "Lorem ipsum",
                        tag = Alert.Tag.CROWD_HEAVY,
                        startDate = Date(),
                    ),
                ),
                lineAlerts = listOf(
                    Alert(
                        type = Alert.Type.INSTANT,
                        lines = "B",
                        title = "Hello world",
                        description = "Lorem ipsum",
                        tag = Alert.Tag.CROWD_HEAVY,
                        startDate = Date(),
                    )
                ),
            ),
            isRefreshing = false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * Only favoriteRoutes and the leading 0L are given, so both alert lists take whatever defaults the
 * Success constructor declares.
 */
@ThemePreviews
@Composable
private fun DashboardTrafficScreenSingleLineAlertPreview() {
    AppTheme {
        DashboardTrafficScreen(
            state = DashboardTrafficViewState.Success(
                0L,
                favoriteRoutes = listOf(
                    newRoute("A", Color.Black),
                    newRoute("B", Color.Blue),
                    newRoute("1", Color.Red),
                    newRoute("2", Color.Magenta),
                ),
            ),
            isRefreshing = false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * Success with no favorites and default alert lists, showing how the screen looks with no data.
 */
@ThemePreviews
@Composable
private fun DashboardTrafficScreenEmptyPreview() {
    AppTheme {
        DashboardTrafficScreen(
            state = DashboardTrafficViewState.Success(
                0L,
                favoriteRoutes = emptyList(),
            ),
            isRefreshing = false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * The Error state wraps an IOException created without a message, so any error text the screen
 * shows cannot rely on the exception's message.
 */
@ThemePreviews
@Composable
private fun DashboardTrafficScreenErrorPreview() {
    AppTheme {
        DashboardTrafficScreen(
            state = DashboardTrafficViewState.Error(IOException()),
            isRefreshing = false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * Fills only code and color from the arguments; name and both variant fields are empty strings,
 * text is null and type is always METRO. toArgb packs the Compose color into an Int, so Color.Red
 * becomes the bits 0xFFFF0000 (alpha, red, green, blue).
 */
@Composable
private fun newRoute(code: String, color: Color): RouteEntity {
    return RouteEntity(
        code = code,
        name = "",
        type = RouteEntity.Type.METRO,
        variantStart = "",
        variantEnd = "",
        text = null,
        color = color.toArgb()
    )
}
