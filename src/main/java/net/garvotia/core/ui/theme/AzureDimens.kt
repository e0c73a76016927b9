/*
 * Defines fixed padding sizes in dp, doubling from 2.dp to 16.dp and then 24.dp, with horizontal
 * aliasing large.
 */
package net.garvotia.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AzureDimens {
    object Padding {
        val tiny: Dp = 2.dp
        val small: Dp = 4.dp
        val medium: Dp = 8.dp
        val large: Dp = 16.dp
        val huge: Dp = 24.dp

        /** Default horizontal padding (16.dp). */
        val horizontal: Dp = large
    }
}
