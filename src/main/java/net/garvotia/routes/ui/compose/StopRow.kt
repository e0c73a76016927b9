/*
 * Draws one stop of a route diagram as a list row, plus a lighter icon-and-name variant without a
 * diagram. StopRow stacks OtherLines canvases behind a Row whose first 24 dp column holds MainLine
 * and Point, followed by the name, an optional distance with a pulsing dot, and RoutesBox. Both
 * layers place a column at (depth - 1) * 24 dp, so the stop's own line and its neighbours line up.
 * The private DrawScope helpers share an 8 dp stroke and a set of anchor offsets, some of which
 * lie outside the canvas so curves can reach the next column. The rows use IntrinsicSize.Min so
 * that the fillMaxHeight canvases match the height of the text.
 */
package net.garvotia.routes.ui.compose

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.core.ui.compose.RouteIcon
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.StopOrientation
import net.garvotia.stops.data.model.StopStep

/**
 * depth is the 1-based column holding this stop. depthsVisibility is a bitmask of the other
 * columns to draw. step picks the size of the dot, and orientationTop and orientationBottom choose
 * how the main line enters and leaves the dot.
 */
@Composable
fun StopRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp, 0.dp),
    name: String,
    distance: String? = null,
    color: Color,
    secondaryColor: Color,
    step: StopStep = StopStep.MIDDLE,
    depth: Int = 1,
    depthsVisibility: Int = 0,
    orientationTop: StopOrientation = StopOrientation.NONE,
    orientationBottom: StopOrientation = StopOrientation.NONE,
    otherLinesTopStyle: Int = 0,
    otherLinesStyleBottom: Int = 0,
    routes: List<Route>? = null,
    dividerVisible: Boolean = true
) {
    // Despite its name, this is the width in dp of every diagram column. MainLine's column and
    // each OtherLines canvas use it, so their x positions agree: depth 3 sits at (3 - 1) * 24 = 48
    // dp.
    val heightOfRow = 24

    val layoutDirection = LocalLayoutDirection.current

    // IntrinsicSize.Min sizes the outer box to its content's minimum intrinsic height. The
    // fillMaxHeight canvases inside then stretch to the text row's height rather than collapsing.
    Box(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // Only the horizontal parts of contentPadding are applied, and only to this inner box. The
        // divider below sits in the outer box and does not get them.
        Box(
            modifier = modifier
                .padding(
                    start = contentPadding.calculateStartPadding(layoutDirection),
                    end = contentPadding.calculateEndPadding(layoutDirection)
                )
        ) {
            // This is composed first, so it lies beneath the Row. A Box draws later children on
            // top, which means the main line and the dot cover these columns wherever they
            // overlap.
            OtherLines(
                columnWidth = heightOfRow,
                color = color,
                depth = depth,
                depthsVisibility = depthsVisibility,
                otherLinesTopStyle = otherLinesTopStyle,
                otherLinesStyleBottom = otherLinesStyleBottom
            )
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                // The start padding moves the main column to its depth: depth 1 starts at 0 dp and
                // depth 2 at 24 dp. Because padding comes before width, the column keeps a full 24
                // dp of drawing space plus the medium end gap.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(
                            start = ((depth - 1) * heightOfRow).dp,
                            end = AzureDimens.Padding.medium
                        )
                        .width(heightOfRow.dp),
                    contentAlignment = Alignment.Center
                ) {

                    // The line and the dot share the column's center. The line is drawn first so
                    // the dot covers the joint where the top and bottom halves meet.
                    MainLine(
                        modifier = Modifier.fillMaxSize(),
                        color = color,
                        orientationTop = orientationTop,
                        orientationBottom = orientationBottom
                    )
                    Point(color = color, secondaryColor = secondaryColor, step = step)
                }
                // This sets a minimum of 64 dp for the text area. Through the intrinsic height
                // above, the same height applies to every diagram canvas in the row.
                Row(
                    modifier = Modifier
                        .requiredHeightIn(min = 64.dp)
                        .weight(1f)
                        .padding(vertical = AzureDimens.Padding.medium),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = AzureDimens.Padding.large),
                        verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = name,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The distance line, with its pulsing dot, is shown only when a distance
                        // is given; null removes the whole line.
                        if (distance != null) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                MyLocationIndicator()
                                Text(
                                    text = distance,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // Null hides the route icons entirely.
                    if (routes != null) {
                        RoutesBox(routes)
                    }
                }
            }
        }
        // The divider starts at (depth + 1) * 24 dp plus the large and medium paddings, measured
        // from the outer box's edge. For depth 1 that is 48 dp plus both paddings.
        if (dividerVisible) {
            Divider(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        start = ((depth + 1) * heightOfRow).dp + AzureDimens.Padding.large + AzureDimens.Padding.medium
                    )
            )
        }
    }
}

/**
 * Shows at most eight route icons, four per row and packed to the end, so there are never more
 * than two rows. With more than eight routes it shows the first seven and puts an overflow icon in
 * the eighth place. For example, 10 routes give 7 icons plus the overflow icon, while exactly 8
 * routes are all shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RoutesBox(routes: List<Route>) {
    val displayOverflow = routes.size > 8
    FlowRow(
        horizontalArrangement = Arrangement.End,
        verticalArrangement = Arrangement.Top,
        maxItemsInEachRow = 4
    ) {
        // take keeps list order and accepts shorter lists, so 3 routes show all 3 icons.
        routes.take(if (displayOverflow) 7 else 8).forEach {
            RouteIcon(
                modifier = Modifier
                    .size(22.dp)
                    .padding(0.5.dp),
                routeLetter = it.letter,
                routeDecoration = it.decoration,
                routeColor = it.backColor
            )
        }
        // The overflow icon gets no letter, only fixed decoration and color values instead of a
        // route's own.
        if (displayOverflow) {
            RouteIcon(
                modifier = Modifier
                    .size(22.dp)
                    .padding(0.5.dp),
                routeDecoration = 0xFFFFFFFF.toInt(),
                routeColor = 0xFFCCCCCC.toInt()
            )
        }

    }
}

/**
 * Shows a fixed bus icon and the stop name, with no diagram columns. IntrinsicSize.Min lets the
 * text box fillMaxSize to the row's own height, which puts the divider on the row's bottom edge.
 * Unlike in StopRow, contentPadding applies in full here.
 */
@Composable
fun SimpleStopRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp, 0.dp),
    name: String,
    dividerVisible: Boolean = true
) {
    Row(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val icon = ImageVector.vectorResource(id = R.drawable.ic_bus_20dp)
        // The Row aligns its children to the top, but the icon centers itself vertically through
        // its own align modifier.
        Icon(
            modifier = Modifier
                .padding(
                    start = AzureDimens.Padding.huge,
                    top = AzureDimens.Padding.large,
                    end = AzureDimens.Padding.medium,
                    bottom = AzureDimens.Padding.large
                )
                .size(24.dp)
                .align(Alignment.CenterVertically),
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
        ) {
            Text(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(AzureDimens.Padding.large),
                text = name,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            // The divider is placed inside the text box, so it starts after the icon plus the
            // large padding.
            if (dividerVisible) {
                HorizontalDivider(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = AzureDimens.Padding.large)
                )
            }
        }
    }
}

/**
 * Draws an 8 dp vertical line through the column center, painted with a gradient. linearGradient
 * defaults to running from the top-left corner to the bottom-right corner of the drawing area, so
 * each stop fraction is measured along that diagonal. Before the first stop the first color holds,
 * and after the last stop the last color holds.
 */
private fun DrawScope.drawTransitionLine(colorStops: List<Pair<Float, Color>>) {
    val gradient = Brush.linearGradient(*colorStops.toTypedArray())
    val width = 8.dp.toPx()
    drawLine(
        brush = gradient,
        start = topCenter,
        end = bottomCenter,
        strokeWidth = width
    )
}

/**
 * Draws the stop dot as a filled circle in color with a secondaryColor center. MIDDLE stops are 12
 * dp and every other step is 16 dp.
 */
@Composable
private fun Point(
    color: Color,
    secondaryColor: Color,
    step: StopStep
) {
    Canvas(
        modifier = Modifier
            .size(
                when (step) {
                    StopStep.MIDDLE -> 12.dp
                    else -> 16.dp
                }
            )
    ) {
        drawCircle(
            color = color
        )
        // The inner radius is the smaller side divided by 2.75, which leaves a ring. At 12 dp the
        // inner radius is about 4.36 dp inside a 6 dp radius, a 1.64 dp ring. At 16 dp it is about
        // 5.82 dp inside 8 dp, a 2.18 dp ring.
        drawCircle(
            color = secondaryColor,
            radius = size.minDimension / 2.75f
        )
    }
}

/**
 * Draws the stop's own line in two independent halves: the top half runs from the top edge to the
 * center, and the bottom half from the center to the bottom edge. STRAIGHT stays inside the
 * column. LEFT and RIGHT curve out to anchors half a column outside it. NONE, or any other value,
 * leaves that half empty.
 */
@Composable
private fun MainLine(
    modifier: Modifier = Modifier,
    color: Color,
    orientationTop: StopOrientation,
    orientationBottom: StopOrientation
) {
    Canvas(modifier = modifier) {
        when (orientationTop) {
            StopOrientation.STRAIGHT -> drawTopLine(color)
            StopOrientation.LEFT -> drawTopLeftLine(color)
            StopOrientation.RIGHT -> drawTopRightLine(color)
            else -> Unit
        }
        when (orientationBottom) {
            StopOrientation.STRAIGHT -> drawBottomLine(color)
            StopOrientation.LEFT -> drawBottomLeftLine(color)
            StopOrientation.RIGHT -> drawBottomRightLine(color)
            else -> Unit
        }
    }
}

/**
 * Shows a 6 dp primary dot over a pulsing copy of itself. The pulsing copy is composed first so
 * the steady dot stays on top, and the centered Box makes the copy grow around the dot.
 */
@Composable
private fun MyLocationIndicator() {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.Center
    ) {
        // scale and alpha are applied when drawing, so the threefold growth neither enlarges the
        // Box nor pushes the distance text aside.
        Pulsating {
            Surface(
                modifier = Modifier
                    .size(6.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary
            ) {

            }
        }
        Surface(
            modifier = Modifier
                .size(6.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary
        ) {

        }
    }
}

/**
 * Runs both animations on one infinite transition with the same 2000 ms tween, so they stay in
 * step. In each cycle the content grows from 1x to 3x (6 dp to 18 dp for the location dot) while
 * alpha fades from 0.8 to 0. It then jumps back, because infiniteRepeatable restarts by default.
 */
@Composable
private fun Pulsating(content: @Composable () -> Unit) {
    val transition = rememberInfiniteTransition(label = "pulsating")
    val alpha = transition.animateFloat(
        initialValue = 0.80f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000),
        ), label = "alpha"
    )
    val scale = transition.animateFloat(
        initialValue = 1f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000),
        ), label = "scale"
    )
    // Reading the animated values during composition makes this Box recompose on every animation
    // frame.
    Box(
        modifier = Modifier
            .scale(scale.value)
            .alpha(alpha.value)
    ) {
        content()
    }
}

/**
 * Draws the lines of other routes beside this stop, one 24 dp canvas per set bit of
 * depthsVisibility. Each canvas is offset by index * columnWidth so it matches StopRow's main
 * column. The stop's own depth is skipped because MainLine draws it. Shallower columns are solid,
 * and deeper ones use a faint color, with gradient transitions when a style value is non-zero.
 */
@Composable
private fun OtherLines(
    columnWidth: Int,
    color: Color,
    depth: Int,
    depthsVisibility: Int,
    otherLinesTopStyle: Int,
    otherLinesStyleBottom: Int
) {
    // Each bit of depthsVisibility tells whether the line of the matching depth is drawn.
    var currentValue = depthsVisibility
    // index is the bit position, counting from 0 at the lowest bit, and the depth it stands for is
    // index + 1.
    var index = 0

    // Shifting right ends the loop after the highest set bit. Zero or a negative mask draws
    // nothing, because the loop needs a positive value to start.
    while (currentValue > 0) {
        val otherDepth = index + 1

        // For example, mask 0b101 with depth 1 skips depth 1 (the stop's own line), passes over
        // depth 2 (bit clear) and draws depth 3.
        if ((currentValue and 1) == 1 && otherDepth != depth) {
            Canvas(
                modifier = Modifier
                    .padding(start = (index * columnWidth).dp)
                    .width(columnWidth.dp)
                    .fillMaxHeight()
            ) {
                // The faint color is the same hue at 20 percent alpha, replacing the original
                // alpha.
                val otherLinesColor = color.copy(alpha = 0.2f)
                // Only whether each style value is non-zero matters here. The same style applies
                // to every deeper column, whatever its bit position.
                if (otherDepth > depth) {
                    // The top transition is full color up to 10 percent of the gradient and
                    // reaches the faint color by 20 percent.
                    if (otherLinesTopStyle != 0) drawTopTransitionLine(
                        lineColor = color,
                        bgColor = otherLinesColor
                    )
                    // The bottom transition is faint up to 80 percent and full color from 90
                    // percent. When both styles are set, this second gradient is drawn over the
                    // first along the whole length.
                    if (otherLinesStyleBottom != 0) drawBottomTransitionLine(
                        lineColor = otherLinesColor,
                        bgColor = color
                    )
                    // The plain faint line is drawn only when neither transition is.
                    if (otherLinesTopStyle == 0 && otherLinesStyleBottom == 0) drawStraightLine(
                        color = otherLinesColor
                    )
                } else {
                    // Shallower columns are drawn as solid lines in full color.
                    drawStraightLine(color)
                }
            }
        }
        currentValue = currentValue shr 1
        index++
    }
}


/**
 * Draws an 8 dp stroke that leaves start going straight down, turns through a rounded corner,
 * crosses horizontally at the height halfway between the two points, then turns down again into
 * end. Each corner is a quadratic curve spanning one stroke width. Example on a 24 by 64 px canvas
 * with an 8 px stroke, from topLeft (-12, 0) to center (12, 32): line to (-12, 8), curve to (-4,
 * 16), line to (4, 16), curve to (12, 24), line to (12, 32).
 */
private fun DrawScope.drawBezierLine(color: Color, start: Offset, end: Offset) {
    val strokeWidth = 8.dp.toPx()
    val middle = middle(start, end)
    // This sets the horizontal direction: positive when end lies to the right, negative when it
    // lies to the left, as from topRight at 1.5 widths toward the center. The corners therefore
    // bend toward end.
    val offset = if (start.x < end.x) strokeWidth else -strokeWidth
    // The corner control points sit where the vertical legs meet the midline, at (start.x,
    // middle.y) and (end.x, middle.y).
    val midStart = findControlPoint(start, middle, false)
    val midEnd = findControlPoint(middle, end, true)
    val path = Path().apply {
        moveTo(start.x, start.y)
        lineTo(start.x, midStart.y - strokeWidth)
        quadraticBezierTo(midStart.x, midStart.y, midStart.x + offset, midStart.y)
        lineTo(midEnd.x - offset, midEnd.y)
        quadraticBezierTo(midEnd.x, midEnd.y, midEnd.x, midEnd.y + strokeWidth)
        lineTo(end.x, end.y)
    }
    drawPath(path, color, style = Stroke(width = strokeWidth))
}

/**
 * Draws a plain 8 dp segment, using the same stroke width as the curved and gradient lines so all
 * columns look alike.
 */
private fun DrawScope.drawSimpleLine(color: Color, start: Offset, end: Offset) {
    val width = 8.dp.toPx()
    drawLine(
        color = color,
        start = start,
        end = end,
        strokeWidth = width
    )
}

private fun DrawScope.drawTopLine(color: Color) {
    drawSimpleLine(color, topCenter, center)
}

private fun DrawScope.drawTopLeftLine(color: Color) {
    drawBezierLine(color, topLeft, center)
}

private fun DrawScope.drawTopRightLine(color: Color) {
    drawBezierLine(color, topRight, center)
}

private fun DrawScope.drawBottomLine(color: Color) {
    drawSimpleLine(color, center, bottomCenter)
}

private fun DrawScope.drawBottomLeftLine(color: Color) {
    drawBezierLine(color, center, bottomLeft)
}

private fun DrawScope.drawBottomRightLine(color: Color) {
    drawBezierLine(color, center, bottomRight)
}

private fun DrawScope.drawStraightLine(color: Color) {
    drawSimpleLine(color, topCenter, bottomCenter)
}

private fun DrawScope.drawTopTransitionLine(lineColor: Color, bgColor: Color) {
    drawTransitionLine(
        listOf(
            0.1f to lineColor,
            0.2f to bgColor,
        )
    )
}

private fun DrawScope.drawBottomTransitionLine(lineColor: Color, bgColor: Color) {
    drawTransitionLine(
        listOf(
            0.8f to lineColor,
            0.9f to bgColor,
        )
    )
}

/**
 * Returns the midpoint of the two points. Its y sets the height of the horizontal crossing in
 * drawBezierLine.
 */
private fun middle(start: Offset, end: Offset) = Offset(
    (start.x + end.x) / 2,
    (start.y + end.y) / 2,
)

/**
 * With orientation false it keeps start's x and takes middle's y. With true it keeps start's y and
 * takes middle's x. drawBezierLine calls it with (middle, end), so the second corner lands at
 * (end.x, middle.y).
 */
private fun findControlPoint(start: Offset, middle: Offset, orientation: Boolean): Offset {
    return if (orientation) {
        Offset(
            middle.x,
            start.y
        )
    } else {
        Offset(
            start.x,
            middle.y
        )
    }
}

private val DrawScope.center: Offset
    get() = Offset(
        size.width / 2,
        size.height / 2
    )

/**
 * These anchors fall outside the canvas width: topLeft and bottomLeft sit half a width to the
 * left, and bottomRight sits at one and a half widths. That lets the curves leave the column
 * toward neighbouring columns. Example: with a 24 px width, bottomRight.x is 36 px. topRight sits
 * at the same x, so it mirrors topLeft.
 */
private val DrawScope.topLeft: Offset
    get() = Offset(
        -1 * size.width / 2,
        0f
    )

/**
 * x is 1.5 widths, half a width past the right edge. For a 24 px column that is 36 px, the mirror
 * of topLeft's -12 px about the 12 px center.
 */
private val DrawScope.topRight: Offset
    get() = Offset(
        1.5f * size.width,
        0f
    )

/**
 * This is the column center at the top edge. Together with bottomCenter it anchors the straight
 * lines and the gradient lines.
 */
private val DrawScope.topCenter: Offset
    get() = Offset(
        size.width / 2,
        0f
    )

/**
 * Half a width to the left of the column, at the bottom edge: (-12, height) for a 24 px column. It
 * is the end point of the bottom-left curve.
 */
private val DrawScope.bottomLeft: Offset
    get() = Offset(
        -1 * size.width / 2,
        size.height
    )

private val DrawScope.bottomRight: Offset
    get() = Offset(
        1.5f * size.width,
        size.height
    )

private val DrawScope.bottomCenter: Offset
    get() = Offset(
        size.width / 2,
        size.height
    )

/**
 * Shows the 12 dp MIDDLE dot and the 16 dp FIRST and LAST dots.
 */
@Preview
@Composable
private fun PointPreview() {
    AzureTheme {
        Point(Color.Red, Color.Blue, step = StopStep.MIDDLE)
        Point(Color.Red, Color.Blue, step = StopStep.FIRST)
        Point(Color.Red, Color.Blue, step = StopStep.LAST)
    }
}

/**
 * Shows a 30 by 100 dp column whose line curves in from the left at the top and out to the left at
 * the bottom. Both curves reach -15 dp, outside the canvas.
 */
@Preview
@Composable
private fun LinePreview() {
    AzureTheme {
        MainLine(
            modifier = Modifier
                .height(100.dp)
                .width(30.dp),
            orientationTop = StopOrientation.LEFT,
            orientationBottom = StopOrientation.LEFT,
            color = Color.Red
        )
    }
}

/**
 * Kotlin infix calls such as shl and or share one precedence and run left to right. The mask is
 * therefore ((((2 shl 2) or 2) shl 1) or 2) = 22, binary 10110, which marks depths 2, 3 and 5.
 * Depth 3 is the stop's own, depth 2 is drawn solid and depth 5 faint. The bottom style evaluates
 * to 1 and the top style to 0, so depth 5 gets the bottom transition. The ten routes show as seven
 * icons plus the overflow icon.
 */
@Preview("Stop Row With My Location")
@Preview("Stop Row With My Location (Dark)", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun StopRowPreview() {
    AzureTheme {
        StopRow(
            modifier = Modifier.padding(8.dp),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp),
            name = "Nantes Solferino",
            distance = "À 20 mètres",
            color = androidx.compose.ui.graphics.Color.Red,
            secondaryColor = androidx.compose.ui.graphics.Color.White,
            step = StopStep.MIDDLE,
            depth = 3,
            depthsVisibility = 2 shl 2 or 2 shl 1 or 2,
            orientationTop = StopOrientation.STRAIGHT,
            orientationBottom = StopOrientation.NONE,
            otherLinesTopStyle = 0 shl 4 or 0 shl 2 or 0,
            otherLinesStyleBottom = 0 shl 4 or 0 shl 2 or 1,
            dividerVisible = true,
            routes = listOf(
                Route(
                    id = 1,
                    code = "T1",
                    agencyCode = "",
                    name = "CNF / CHR <> Beaujoire / François Mitterand",
                    letter = "T1",
                    lightColor = 0xFFFF0000.toInt(),
                    backColor = 0xFFFF0000.toInt(),
                    frontColor = 0xFFFFFFFF.toInt(),
                    decoration = RouteDecoration.DECORATION_FERRY,
                    headsignFrom = null,
                    type = 4,
                    headsignTo = null
                ),
                Route(
                    id = 2,
                    code = "T2",
                    agencyCode = "",
                    name = "CNF <> Bd des Martyrs Nantais",
                    letter = "T2",
                    lightColor = 0xFF1F497D.toInt(),
                    backColor = 0xFF1F497D.toInt(),
                    frontColor = 0xFFFFFFFF.toInt(),
                    decoration = RouteDecoration.DECORATION_FERRY,
                    headsignFrom = null,
                    type = 4,
                    headsignTo = null
                ),
                Route(
                    id = 3,
                    code = "C5",
                    agencyCode = "",
                    name = "Pont Transbordeur <> Petit Port COMBO",
                    letter = "C5",
                    lightColor = 0xFF9DC3E6.toInt(),
                    backColor = 0xFF9DC3E6.toInt(),
                    frontColor = 0xFF000000.toInt(),
                    decoration = RouteDecoration.DECORATION_NIGHT,
                    headsignFrom = null,
                    type = 4,
                    headsignTo = null
                ),
                Route(
                    id = 4,
                    code = "21",
                    agencyCode = "",
                    name = "Chézine <> Porte de Vertou",
                    letter = "21",
                    lightColor = 0xFF658C61.toInt(),
                    backColor = 0xFF658C61.toInt(),
                    frontColor = 0xFF658C61.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 5,
                    code = "30",
                    agencyCode = "",
                    name = "Chessé Bequest <> Place Sarah Bernhardt",
                    letter = "30",
                    lightColor = 0xFF458BC1.toInt(),
                    backColor = 0xFF458BC1.toInt(),
                    frontColor = 0xFF94C7EC.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 6,
                    code = "45",
                    agencyCode = "",
                    name = "Pont Haudaudine <> Saint Mihiel",
                    letter = "45",
                    lightColor = 0xFF329872.toInt(),
                    backColor = 0xFF329872.toInt(),
                    frontColor = 0xFF329872.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 7,
                    code = "68",
                    agencyCode = "",
                    name = "Orvault Grand Val <> Haute Goulaine Gare",
                    letter = "68",
                    lightColor = 0xFF00C1DE.toInt(),
                    backColor = 0xFF00C1DE.toInt(),
                    frontColor = 0xFF00C1DE.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 8,
                    code = "LU",
                    agencyCode = "",
                    name = "Chantiers Navals <> Aitre Port Boyer à Grandlieu",
                    letter = "LU",
                    lightColor = 0xFF92D050.toInt(),
                    backColor = 0xFF92D050.toInt(),
                    frontColor = 0xFF92D050.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 9,
                    code = "LJ",
                    agencyCode = "",
                    name = "Chantiers Navals <> Port Saint Père (région Saint-Nazaire)",
                    letter = "LJ",
                    lightColor = 0xFF9292C5.toInt(),
                    backColor = 0xFF9292C5.toInt(),
                    frontColor = 0xFF9292C5.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                ),
                Route(
                    id = 10,
                    code = "L1",
                    agencyCode = "",
                    name = "Les Agriculteurs <> Thouaré",
                    letter = "L1",
                    lightColor = 0xFFFDF460.toInt(),
                    backColor = 0xFFFDF460.toInt(),
                    frontColor = 0xFFFDF460.toInt(),
                    decoration = RouteDecoration.DECORATION_AIRPORT,
                    headsignFrom = null,
                    type = 3,
                    headsignTo = null
                )
            ),
        )
    }
}

/**
 * Renders the same row in light and dark mode through uiMode.
 */
@Preview("Simple Stop Row")
@Preview("Simple Stop Row (Dark)", uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun SimpleStopRowPreview() {
    AzureTheme {
        SimpleStopRow(
            modifier = Modifier.padding(8.dp),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp),
            name = "Nantes Solferino",
            dividerVisible = true
        )
    }
}
