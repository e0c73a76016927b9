/*
 * Derives a full set of ARGB colors for a route from one seed color, choosing day or night tones
 * by the context's night-mode setting, and can lay them over a Compose Material 3 ColorScheme. The
 * factory of reads the mode once, builds a CorePalette from the seed, takes one tone per role from
 * its tonal palettes and passes them all to the private constructor. override then turns the
 * stored ints into Compose Colors on a copy of a given scheme.
 */
package net.garvotia.core.domain

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import com.google.android.material.color.utilities.CorePalette

/**
 * Holds only plain ARGB ints fixed at creation, so a palette built in day mode keeps day tones
 * after the mode changes; a new one has to come from of.
 */
class RouteColorPalette private constructor(

    val textPrimaryColor: Int,
    val textSecondaryColor: Int,

    val highlight: Int,

    val color: Int,
    val lightColor: Int,
    val darkColor: Int,

    val primary: Int,
    val onPrimary: Int,
    val primaryContainer: Int,
    val onPrimaryContainer: Int,
    val inversePrimary: Int,

    val secondary: Int,
    val onSecondary: Int,
    val secondaryContainer: Int,
    val onSecondaryContainer: Int,

    val tertiary: Int,
    val onTertiary: Int,
    val tertiaryContainer: Int,
    val onTertiaryContainer: Int,

    val background: Int,
    val onBackground: Int,

    val surface: Int,
    val surfaceDim: Int,
    val surfaceBright: Int,
    val surfaceContainerLowest: Int,
    val surfaceContainerLow: Int,
    val surfaceContainer: Int,
    val surfaceContainerHigh: Int,
    val surfaceContainerHighest: Int,
    val onSurface: Int,
    val surfaceVariant: Int,
    val onSurfaceVariant: Int,

    val error: Int,
    val onError: Int,
    val errorContainer: Int,
    val onErrorContainer: Int,

    val outline: Int,
    val outlineVariant: Int,
) {

    /**
     * Roles not named in the copy, such as onPrimary, onSecondary, onTertiary, onSurface and
     * surfaceContainer, keep the values of the scheme passed in; textPrimaryColor,
     * textSecondaryColor, highlight, color, lightColor and darkColor are not used here.
     */
    fun override(colorScheme: ColorScheme): ColorScheme {
        // inverseSurface and inverseOnSurface take onSurface and surface swapped, and surfaceTint
        // reuses surfaceVariant.
        return colorScheme.copy(
            primary = Color(primary),
            primaryContainer = Color(primaryContainer),
            onPrimaryContainer = Color(onPrimaryContainer),
            inversePrimary = Color(inversePrimary),
            secondary = Color(secondary),
            secondaryContainer = Color(secondaryContainer),
            onSecondaryContainer = Color(onSecondaryContainer),
            tertiary = Color(tertiary),
            tertiaryContainer = Color(tertiaryContainer),
            onTertiaryContainer = Color(onTertiaryContainer),
            background = Color(background),
            onBackground = Color(onBackground),
            surface = Color(surface),
            surfaceVariant = Color(surfaceVariant),
            onSurfaceVariant = Color(onSurfaceVariant),
            surfaceTint = Color(surfaceVariant),
            inverseSurface = Color(onSurface),
            inverseOnSurface = Color(surface),
            error = Color(error),
            onError = Color(onError),
            errorContainer = Color(errorContainer),
            onErrorContainer = Color(onErrorContainer),
            outline = Color(outline),
            outlineVariant = Color(outlineVariant),
            surfaceBright = Color(surfaceBright),
            surfaceDim = Color(surfaceDim),
            surfaceContainerHigh = Color(surfaceContainerHigh),
            surfaceContainerHighest = Color(surfaceContainerHighest),
            surfaceContainerLow = Color(surfaceContainerLow),
            surfaceContainerLowest = Color(surfaceContainerLowest),
        )
    }

    companion object {
        /**
         * color is an ARGB int; it is stored unchanged in the color field, while every other field
         * is a tone derived from it.
         */
        fun of(context: Context, color: Int): RouteColorPalette {
            // Read once, so every role below is picked for the same mode.
            val isNightMode = context.isNightMode()

            // contentOf derives tonal palettes from the seed; tone(t) returns the ARGB color of a
            // palette at tone t on a 0 to 100 scale, where 0 is black and 100 is white.
            val corePalette = CorePalette.contentOf(color)

            // Text tones mirror each other across modes: night takes tone 90 for light text on
            // dark surfaces, day takes tone 20 for dark text on light ones.
            val textPrimaryColor = when (isNightMode) {
                true -> corePalette.n2.tone(90)
                else -> corePalette.n2.tone(20)
            }

            // Secondary text sits nearer the middle of the scale than primary text, 70 instead of
            // 90 at night and 40 instead of 20 by day, which gives it lower contrast.
            val textSecondaryColor = when (isNightMode) {
                true -> corePalette.n2.tone(70)
                else -> corePalette.n2.tone(40)
            }

            // Highlight runs the other way from the text colors: a dark tone 30 at night and a
            // light tone 80 by day, so the text colors above contrast with it.
            val highlight = when (isNightMode) {
                true -> corePalette.n2.tone(30)
                else -> corePalette.n2.tone(80)
            }

            // lightColor and darkColor pick the same a1 tones as primary, 80 at night and 40 by
            // day.
            val lightColor = when (isNightMode) {
                true -> corePalette.a1.tone(80)
                else -> corePalette.a1.tone(40)
            }

            val darkColor = when (isNightMode) {
                true -> corePalette.a1.tone(80)
                else -> corePalette.a1.tone(40)
            }

            // Accent roles share one pattern: the role takes tone 40 by day and 80 at night, its
            // on-color 100 and 20, its container 90 and 30, and its on-container 10 and 90. For
            // example, day primary is a1 tone 40 with white onPrimary at tone 100.
            val primary = when (isNightMode) {
                true -> corePalette.a1.tone(80)
                else -> corePalette.a1.tone(40)
            }

            val onPrimary = when (isNightMode) {
                true -> corePalette.a1.tone(20)
                else -> corePalette.a1.tone(100)
            }

            val primaryContainer = when (isNightMode) {
                true -> corePalette.a1.tone(30)
                else -> corePalette.a1.tone(90)
            }

            val onPrimaryContainer = when (isNightMode) {
                true -> corePalette.a1.tone(90)
                else -> corePalette.a1.tone(10)
            }

            val inversePrimary = when (isNightMode) {
                true -> corePalette.a1.tone(40)
                else -> corePalette.a1.tone(80)
            }

            // At night secondary and onSecondary take their tones from a1, while by day, and for
            // both container roles in either mode, they come from a2.
            val secondary = when (isNightMode) {
                true -> corePalette.a1.tone(80)
                else -> corePalette.a2.tone(40)
            }

            val onSecondary = when (isNightMode) {
                true -> corePalette.a1.tone(20)
                else -> corePalette.a2.tone(100)
            }

            val secondaryContainer = when (isNightMode) {
                true -> corePalette.a2.tone(30)
                else -> corePalette.a2.tone(90)
            }

            val onSecondaryContainer = when (isNightMode) {
                true -> corePalette.a2.tone(90)
                else -> corePalette.a2.tone(10)
            }

            val tertiary = when (isNightMode) {
                true -> corePalette.a3.tone(80)
                else -> corePalette.a3.tone(40)
            }

            val onTertiary = when (isNightMode) {
                true -> corePalette.a3.tone(20)
                else -> corePalette.a3.tone(100)
            }

            val tertiaryContainer = when (isNightMode) {
                true -> corePalette.a3.tone(30)
                else -> corePalette.a3.tone(90)
            }

            val onTertiaryContainer = when (isNightMode) {
                true -> corePalette.a3.tone(90)
                else -> corePalette.a3.tone(10)
            }

            // Error roles use the error palette with the accent tones 40/80, 100/20 and 90/30, and
            // onErrorContainer takes 10 by day and 80 at night.
            val error = when (isNightMode) {
                true -> corePalette.error.tone(80)
                else -> corePalette.error.tone(40)
            }

            val onError = when (isNightMode) {
                true -> corePalette.error.tone(20)
                else -> corePalette.error.tone(100)
            }

            val errorContainer = when (isNightMode) {
                true -> corePalette.error.tone(30)
                else -> corePalette.error.tone(90)
            }

            val onErrorContainer = when (isNightMode) {
                true -> corePalette.error.tone(80)
                else -> corePalette.error.tone(10)
            }

            // Background and surface roles come from n1 and sit at opposite ends of the scale per
            // mode: by day between 87 and 100, at night between 4 and 24.
            val background = when (isNightMode) {
                true -> corePalette.n1.tone(10)
                else -> corePalette.n1.tone(100)
            }

            val onBackground = when (isNightMode) {
                true -> corePalette.n1.tone(90)
                else -> corePalette.n1.tone(10)
            }

            val surface = when (isNightMode) {
                true -> corePalette.n1.tone(12)
                else -> corePalette.n1.tone(94)
            }

            // surfaceDim and surfaceBright bracket surface in both modes: by day 87 and 98 around
            // 94, at night 6 and 24 around 12.
            val surfaceDim = when (isNightMode) {
                true -> corePalette.n1.tone(6)
                else -> corePalette.n1.tone(87)
            }

            val surfaceBright = when (isNightMode) {
                true -> corePalette.n1.tone(24)
                else -> corePalette.n1.tone(98)
            }

            // Container tones step in order from lowest to highest, by day 100, 96, 94, 92, 90 and
            // at night 4, 10, 12, 17, 22, so surfaceContainer matches surface in both modes.
            val surfaceContainerLowest = when (isNightMode) {
                true -> corePalette.n1.tone(4)
                else -> corePalette.n1.tone(100)
            }

            val surfaceContainerLow = when (isNightMode) {
                true -> corePalette.n1.tone(10)
                else -> corePalette.n1.tone(96)
            }

            val surfaceContainer = when (isNightMode) {
                true -> corePalette.n1.tone(12)
                else -> corePalette.n1.tone(94)
            }

            val surfaceContainerHigh = when (isNightMode) {
                true -> corePalette.n1.tone(17)
                else -> corePalette.n1.tone(92)
            }

            val surfaceContainerHighest = when (isNightMode) {
                true -> corePalette.n1.tone(22)
                else -> corePalette.n1.tone(90)
            }

            val onSurface = when (isNightMode) {
                true -> corePalette.n1.tone(90)
                else -> corePalette.n1.tone(10)
            }

            // Variant and outline roles come from n2; surfaceVariant is 97 by day and 10 at night.
            val surfaceVariant = when (isNightMode) {
                true -> corePalette.n2.tone(10)
                else -> corePalette.n2.tone(97)
            }

            val onSurfaceVariant = when (isNightMode) {
                true -> corePalette.n2.tone(80)
                else -> corePalette.n2.tone(30)
            }

            // Outline stays near the middle of the scale, 50 by day and 60 at night, while
            // outlineVariant takes 80 by day and 30 at night.
            val outline = when (isNightMode) {
                true -> corePalette.n2.tone(60)
                else -> corePalette.n2.tone(50)
            }

            val outlineVariant = when (isNightMode) {
                true -> corePalette.n2.tone(30)
                else -> corePalette.n2.tone(80)
            }

            // No constructor parameter has a default, so a role added to the constructor fails to
            // compile until it is also computed and passed here.
            return RouteColorPalette(
                textPrimaryColor = textPrimaryColor,
                textSecondaryColor = textSecondaryColor,
                highlight = highlight,
                color = color,
                lightColor = lightColor,
                darkColor = darkColor,

                primary = primary,
                onPrimary = onPrimary,
                primaryContainer = primaryContainer,
                onPrimaryContainer = onPrimaryContainer,
                inversePrimary = inversePrimary,

                secondary = secondary,
                onSecondary = onSecondary,
                secondaryContainer = secondaryContainer,
                onSecondaryContainer = onSecondaryContainer,

                tertiary = tertiary,
                onTertiary = onTertiary,
                tertiaryContainer = tertiaryContainer,
                onTertiaryContainer = onTertiaryContainer,

                error = error,
                onError = onError,
                errorContainer = errorContainer,
                onErrorContainer = onErrorContainer,

                background = background,
                onBackground = onBackground,

                surface = surface,
                surfaceDim = surfaceDim,
                surfaceBright = surfaceBright,
                surfaceContainerLowest = surfaceContainerLowest,
                surfaceContainerLow = surfaceContainerLow,
                surfaceContainer = surfaceContainer,
                surfaceContainerHigh = surfaceContainerHigh,
                surfaceContainerHighest = surfaceContainerHighest,
                onSurface = onSurface,
                surfaceVariant = surfaceVariant,
                onSurfaceVariant = onSurfaceVariant,

                outline = outline,
                outlineVariant = outlineVariant,
            )
        }
    }
}
