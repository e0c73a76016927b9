/*
 * Holds fixed composable lambdas that draw sample pieces of a stop row with set colors and stop
 * codes, so a caller can pass the same lambda instance each time instead of building a new one.
 * Each value is created once, when the object is first used. None of them takes parameters or
 * reads shared state.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.garvotia.stops.data.model.StopOrientation
import net.garvotia.stops.data.model.StopStep

internal object StopRowSingletons {
    val lambda1: @Composable (() -> Unit) = StopRowLambda1

    val lambda2: @Composable (() -> Unit) = StopRowLambda2

    /**
     * Draws nothing, so it can fill a composable slot that must stay empty.
     */
    val lambda3: @Composable (() -> Unit) = { }

    val lambda4: @Composable (() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows the point for each of the three steps in route order, spaced 8 dp apart and
            // centered.
            Point(Color.Blue, Color.White, StopStep.FIRST)
            Point(Color.Blue, Color.White, StopStep.MIDDLE)
            Point(Color.Blue, Color.White, StopStep.LAST)
        }
    }

    val lambda5: @Composable (() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both orientations are STRAIGHT, so the segment runs through with no bend, and the
            // modifier fixes its height at 40 dp.
            MainLine(
                modifier = Modifier
                    .height(40.dp),
                color = Color.Blue,
                previousOrientation = StopOrientation.STRAIGHT,
                nextOrientation = StopOrientation.STRAIGHT,
            )
        }
    }

    val lambda6: @Composable (() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The three rows chain into one route. The first row has no previous link and the last
            // has no next link. Each inner edge is STRAIGHT on both sides, so neighboring segments
            // meet.
            StopRow(
                code = "A",
                distance = null,
                color = Color.Blue,
                textColor = Color.Cyan,
                step = StopStep.FIRST,
                previousOrientation = StopOrientation.NONE,
                nextOrientation = StopOrientation.STRAIGHT,
            )
            // Only this middle row passes a distance text; both end rows pass null.
            StopRow(
                code = "B",
                distance = "123 m",
                color = Color.Blue,
                textColor = Color.Cyan,
                step = StopStep.MIDDLE,
                previousOrientation = StopOrientation.STRAIGHT,
                nextOrientation = StopOrientation.STRAIGHT,
            )
            StopRow(
                code = "C",
                distance = null,
                color = Color.Blue,
                textColor = Color.Cyan,
                step = StopStep.LAST,
                previousOrientation = StopOrientation.STRAIGHT,
                nextOrientation = StopOrientation.NONE,
            )
        }
    }

    /**
     * Passes only a label, so any other parameters of SimpleStopRow take their defaults.
     */
    val lambda7: @Composable (() -> Unit) = {
        SimpleStopRow(
            label = "A",
        )
    }
}
