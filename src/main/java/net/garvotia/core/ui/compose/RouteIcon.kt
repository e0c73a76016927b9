/*
 * Draws a transit route badge: a circle filled with the route color that holds either a decoration
 * icon or the route letter. RouteIcon measures its height and computes the largest square that
 * fits inside the circle. It then scales the icon or text from that square, keeping the text size
 * fixed regardless of the user's font scale. RouteIconWithDisturbances wraps RouteIcon and can
 * overlay a 16dp badge at its bottom-end corner.
 */
package net.garvotia.core.ui.compose

import androidx.annotation.ColorInt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvotia.R
import net.garvotia.core.domain.isNightMode
import net.garvotia.core.ui.theme.AzureTheme
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Samples of each decoration next to a badge with only a letter, plus a 48dp row showing how the
 * sizes scale.
 */
private val routeIconsPreview = @Composable {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RouteIcon(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_NONE,
                routeColor = 0xff00aaff.toInt(),
            )
            RouteIconWithDisturbances(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_NONE,
                routeColor = 0xff00aaff.toInt(),
                withDisturbances = true,
            )
            RouteIcon(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_TER,
                routeColor = 0xff00aaff.toInt(),
            )
            RouteIcon(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_AIRPORT,
                routeColor = 0xff00aaff.toInt(),
            )
            RouteIcon(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_NIGHT,
                routeColor = 0xff00aaff.toInt(),
            )
            RouteIcon(
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_FERRY,
                routeColor = 0xff00aaff.toInt(),
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RouteIconWithDisturbances(
                modifier = Modifier.size(48.dp),
                routeLetter = "C10",
                routeColor = 0xff00aaff.toInt(),
                withDisturbances = true,
            )
            RouteIcon(
                modifier = Modifier.size(48.dp),
                routeLetter = "C10",
                routeDecoration = RouteDecoration.DECORATION_TER,
                routeColor = 0xff00aaff.toInt(),
            )
        }
    }
}

@Composable
fun RouteIcon(
    modifier: Modifier = Modifier.size(32.dp),
    routeLetter: String? = null,
    routeDecoration: Int? = null,
    @ColorInt routeColor: Int,
) {
    // At least one of routeLetter and routeDecoration must be non-null; otherwise require throws
    // IllegalArgumentException during composition.
    require(routeLetter != null || routeDecoration != null) {
        "Must provide a routeLetter or a routeDecoration"
    }

    // Icon and text color depend only on night mode: black when isNightMode is true, white
    // otherwise, never on routeColor.
    val contentColor = if (LocalContext.current.isNightMode()) Color.Black else Color.White

    BoxWithConstraints(
        modifier = modifier.background(Color(routeColor), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Sizing reads only maxHeight, so the width of the modifier plays no part. At the default
        // 32dp, 32 × √2 / 2 = 22.6, which rounds to an inner square of 23.
        val maxSize = maxHeight.value
        val maxInnerBoundSize = maxSize.getMaxInnerBoundSize()

        // A resolved decoration drawable takes priority over the letter, which then serves only as
        // the icon's content description. If there is neither a drawable nor a letter, only the
        // colored circle is drawn.
        val decorationResId = RouteDecoration.getDecorationResId(routeDecoration)
        if (decorationResId != null) {
            // The icon fills 75% of the inner square: 23 × 0.75 = 17.25dp at 32dp, or 34 × 0.75 =
            // 25.5dp at 48dp.
            Icon(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size((maxInnerBoundSize * 0.75f).dp),
                painter = painterResource(decorationResId),
                tint = contentColor,
                contentDescription = routeLetter,
            )
        } else if (routeLetter != null) {
            // Text size is the inner side divided by 1.75, so 23 / 1.75 ≈ 13.1sp at 32dp. Tabular
            // figures ("tnum") give every digit the same width.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = routeLetter,
                color = contentColor,
                fontSize = (maxInnerBoundSize / 1.75f).sp.nonScaledSp,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontFeatureSettings = "tnum",
                ),
            )
        }
    }
}

// Font size that ignores the user's font scale setting.
private val TextUnit.nonScaledSp
    /**
     * Dividing by fontScale cancels the scaling Compose applies to sp. At fontScale 1.3, 13.1sp
     * becomes about 10.1sp and renders as 13.1sp, so the text still fits the circle.
     */
    @Composable
    get() = (this.value / LocalDensity.current.fontScale).sp

@Composable
fun RouteIconWithDisturbances(
    modifier: Modifier = Modifier.size(32.dp),
    routeLetter: String? = null,
    routeDecoration: Int? = null,
    @ColorInt routeColor: Int,
    withDisturbances: Boolean = false,
) {
    // The caller's modifier sizes the inner RouteIcon, not this box. The box wraps the icon plus
    // 2dp of end padding and 4dp of bottom padding, so the 16dp badge aligned to the box's
    // bottom-end overlaps the circle's lower corner.
    BoxWithConstraints {
        Box(modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 2.dp, bottom = 4.dp)) {
            RouteIcon(
                modifier = modifier,
                routeLetter = routeLetter,
                routeDecoration = routeDecoration,
                routeColor = routeColor,
            )
        }

        if (withDisturbances) {
            // Color.Unspecified turns off tinting, so the badge drawable keeps its own colors.
            Icon(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(16.dp),
                tint = Color.Unspecified,
                painter = painterResource(R.drawable.ic_route_perturbation_small),
                contentDescription = null,
            )
        }
    }
}

// Side of the largest square that fits inside a circle of this diameter.
private fun Float.getMaxInnerBoundSize(): Int {
    // A circle of diameter d holds a square of side d / √2, written here as d · √2 / 2 and rounded
    // to the nearest whole dp. For d = 48 this gives 33.94, which rounds to 34.
    return ((this * sqrt(2.0)) / 2f).roundToInt()
}

@PreviewLightDark
@Composable
private fun IconPreview() {
    AzureTheme {
        Row {
            @Suppress("UseCompatLoadingForDrawables")
            val context = LocalContext.current
            // Both colors are read through the current context, so the light and dark previews
            // each use the values for their own mode.
            val backgroundColor = context.getColor(R.color.Theme_Azure_Color_BackgroundSecondary)
            val foregroundColor = context.getColor(R.color.Theme_Azure_Color_LightBlue)
            RouteIcon(
                routeLetter = "A",
                routeColor = backgroundColor
            )
            RouteIcon(
                routeLetter = "A",
                routeColor = foregroundColor
            )
            RouteIcon(
                routeDecoration = RouteDecoration.DECORATION_NIGHT,
                routeColor = backgroundColor
            )
            RouteIcon(
                routeDecoration = RouteDecoration.DECORATION_FERRY,
                routeColor = backgroundColor
            )
        }
    }
}
