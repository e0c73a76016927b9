package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every icon shares name and color, so only mode and size change between them.
 */
private val routeIconLambda1 = @Composable {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The first row walks modes 0, 4, 2, 1 and 3 and includes one disturbance badge.
            RouteIcon(
                name = "C10",
                mode = 0,
                color = 0xff00aaff.toInt(),
            )
            RouteIconWithDisturbances(
                name = "C10",
                mode = 0,
                color = 0xff00aaff.toInt(),
                showDisturbance = true,
            )
            RouteIcon(
                name = "C10",
                mode = 4,
                color = 0xff00aaff.toInt(),
            )
            RouteIcon(
                name = "C10",
                mode = 2,
                color = 0xff00aaff.toInt(),
            )
            RouteIcon(
                name = "C10",
                mode = 1,
                color = 0xff00aaff.toInt(),
            )
            RouteIcon(
                name = "C10",
                mode = 3,
                color = 0xff00aaff.toInt(),
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Leaves out mode, so RouteIconWithDisturbances must accept a call without one, here
            // at 48 dp.
            RouteIconWithDisturbances(
                modifier = Modifier.size(48.dp),
                name = "C10",
                color = 0xff00aaff.toInt(),
                showDisturbance = true,
            )
            RouteIcon(
                modifier = Modifier.size(48.dp),
                name = "C10",
                mode = 4,
                color = 0xff00aaff.toInt(),
            )
        }
    }
}
