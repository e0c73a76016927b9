/*
 * Ripple theme that derives both color and alpha from one fixed content color, using the light or
 * dark defaults according to the system theme. The file-level suppression permits use of the
 * RippleTheme API that is deprecated at error level.
 */
@file:Suppress("DEPRECATION_ERROR")

package net.garvotia.core.domain

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class CustomRippleTheme(
    private val rippleColor: Color,
) : RippleTheme {

    @Composable
    override fun defaultColor(): Color =
        RippleTheme.defaultRippleColor(
            contentColor = rippleColor,
            lightTheme = !isSystemInDarkTheme(),
        )

    @Composable
    override fun rippleAlpha(): RippleAlpha =
        RippleTheme.defaultRippleAlpha(
            contentColor = rippleColor,
            lightTheme = !isSystemInDarkTheme(),
        )
}
