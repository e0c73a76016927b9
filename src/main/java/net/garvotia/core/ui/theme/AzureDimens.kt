package net.garvotia.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AzureDimens {
    object Padding {
        val Tiny: Dp = 2.dp
        val Small: Dp = 4.dp
        val Medium: Dp = 8.dp
        val Large: Dp = 16.dp
        val Huge: Dp = 24.dp

        /** Default horizontal padding (16.dp). */
        val Horizontal: Dp = Large
    }
}
