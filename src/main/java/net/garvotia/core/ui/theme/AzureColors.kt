/*
 * Holds the opaque ARGB color constants for a light scheme and a dark scheme as top-level
 * properties of the package, so callers read them by name without going through the AzureColors
 * object. Each role in one scheme has a counterpart with the same name, with light_ and dark_
 * swapped. Several values are shared across roles and across schemes, so changing one color often
 * means changing its partners too.
 */
package net.garvotia.core.ui.theme

import androidx.compose.ui.graphics.Color

object AzureColors

/**
 * Color(Long) reads the literal as 0xAARRGGBB: here alpha is ff (fully opaque), red 06, green 72
 * and blue d1.
 */
val seed = Color(0xff0672d1)

val md_theme_light_primary = Color(0xff005fb0)
val md_theme_light_onPrimary = Color(0xffffffff)
val md_theme_light_primaryContainer = Color(0xffd5e3ff)
val md_theme_light_onPrimaryContainer = Color(0xff001c3b)
val md_theme_light_secondary = Color(0xff555f71)
val md_theme_light_onSecondary = Color(0xffffffff)
val md_theme_light_secondaryContainer = Color(0xffd9e3f8)
val md_theme_light_onSecondaryContainer = Color(0xff121c2b)
val md_theme_light_tertiary = Color(0xff0060a9)
val md_theme_light_onTertiary = Color(0xffffffff)
val md_theme_light_tertiaryContainer = Color(0xffd3e4ff)
val md_theme_light_onTertiaryContainer = Color(0xff001c38)
val md_theme_light_error = Color(0xffba1a1a)
val md_theme_light_errorContainer = Color(0xffffdad6)
val md_theme_light_onError = Color(0xffffffff)
val md_theme_light_onErrorContainer = Color(0xff410002)
/**
 * Background and surface share one value here and in the dark scheme, so editing only one of them
 * makes them differ.
 */
val md_theme_light_background = Color(0xfffdfbff)
val md_theme_light_onBackground = Color(0xff1a1c1e)
val md_theme_light_surface = Color(0xfffdfbff)
val md_theme_light_onSurface = Color(0xff1a1c1e)
val md_theme_light_surfaceVariant = Color(0xffe0e2ec)
val md_theme_light_onSurfaceVariant = Color(0xff43474e)
val md_theme_light_outline = Color(0xffc4c6cf)
val md_theme_light_inverseOnSurface = Color(0xfff1f0f4)
val md_theme_light_inverseSurface = Color(0xff2f3033)
/**
 * Equals md_theme_dark_primary, and md_theme_dark_inversePrimary equals md_theme_light_primary;
 * keep the pair in step when either primary changes.
 */
val md_theme_light_inversePrimary = Color(0xffa6c8ff)
val md_theme_light_shadow = Color(0xff000000)
/**
 * Same value as md_theme_light_primary; the dark scheme likewise sets surfaceTint to its own
 * primary.
 */
val md_theme_light_surfaceTint = Color(0xff005fb0)
val md_theme_light_outlineVariant = Color(0xffc4c6cf)
val md_theme_light_scrim = Color(0xff000000)

val md_theme_dark_primary = Color(0xffa6c8ff)
val md_theme_dark_onPrimary = Color(0xff00315f)
val md_theme_dark_primaryContainer = Color(0xff004787)
val md_theme_dark_onPrimaryContainer = Color(0xffd5e3ff)
val md_theme_dark_secondary = Color(0xffbdc7dc)
val md_theme_dark_onSecondary = Color(0xff273141)
val md_theme_dark_secondaryContainer = Color(0xff3d4758)
val md_theme_dark_onSecondaryContainer = Color(0xffd9e3f8)
val md_theme_dark_tertiary = Color(0xffa2c9ff)
val md_theme_dark_onTertiary = Color(0xff00315b)
val md_theme_dark_tertiaryContainer = Color(0xff004881)
val md_theme_dark_onTertiaryContainer = Color(0xffd3e4ff)
val md_theme_dark_error = Color(0xffffb4ab)
val md_theme_dark_errorContainer = Color(0xff93000a)
val md_theme_dark_onError = Color(0xff690005)
val md_theme_dark_onErrorContainer = Color(0xffffdad6)
val md_theme_dark_background = Color(0xff1a1c1e)
val md_theme_dark_onBackground = Color(0xffe3e2e6)
val md_theme_dark_surface = Color(0xff1a1c1e)
val md_theme_dark_onSurface = Color(0xffe3e2e6)
val md_theme_dark_surfaceVariant = Color(0xff43474e)
val md_theme_dark_onSurfaceVariant = Color(0xffc4c6cf)
val md_theme_dark_outline = Color(0xff8d9199)
val md_theme_dark_inverseOnSurface = Color(0xff1a1c1e)
val md_theme_dark_inverseSurface = Color(0xffe3e2e6)
val md_theme_dark_inversePrimary = Color(0xff005fb0)
val md_theme_dark_shadow = Color(0xff000000)
val md_theme_dark_surfaceTint = Color(0xffa6c8ff)
val md_theme_dark_outlineVariant = Color(0xff43474e)
val md_theme_dark_scrim = Color(0xff000000)
