/*
 * Builds a Material 3 Typography from the current theme's styles, setting all fifteen styles to a
 * bundled four-weight font family and zero letter spacing. Title, body and label styles also get
 * fixed sizes of 18, 16 and 14 sp for Large, Medium and Small, and labels are forced to SemiBold.
 * Because it starts from MaterialTheme.typography, it must be read inside a composition.
 */
package net.garvotia.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import net.garvotia.R

/**
 * Construit la typographie de l'application avec la police Figtree.
 */
object AzureTypography {
    /**
     * Maps four font resources to the weights Normal, Medium, Bold and ExtraBold, and text styles
     * pick among these entries by their fontWeight.
     */
    private val figtree = FontFamily(
        Font(R.font.figtree_regular, FontWeight.Normal),
        Font(R.font.figtree_semibold, FontWeight.Medium),
        Font(R.font.figtree_medium, FontWeight.Bold),
        Font(R.font.figtree_bold, FontWeight.ExtraBold),
    )

    /**
     * Computed getter: each read builds a new Typography instead of caching one.
     */
    val typography: Typography
        @Composable get() {
            // Taken from the nearest enclosing MaterialTheme, so the result depends on where it is
            // read.
            val baseline = MaterialTheme.typography
            // copy keeps every unlisted property, such as line height, from baseline, and display
            // and headline styles also keep their baseline sizes.
            return baseline.copy(
                displayLarge = baseline.displayLarge.copy(fontFamily = figtree, letterSpacing = 0.sp),
                displayMedium = baseline.displayMedium.copy(fontFamily = figtree, letterSpacing = 0.sp),
                displaySmall = baseline.displaySmall.copy(fontFamily = figtree, letterSpacing = 0.sp),
                headlineLarge = baseline.headlineLarge.copy(fontFamily = figtree, letterSpacing = 0.sp),
                headlineMedium = baseline.headlineMedium.copy(fontFamily = figtree, letterSpacing = 0.sp),
                headlineSmall = baseline.headlineSmall.copy(fontFamily = figtree, letterSpacing = 0.sp),
                titleLarge = baseline.titleLarge.copy(fontSize = 18.sp, fontFamily = figtree, letterSpacing = 0.sp),
                titleMedium = baseline.titleMedium.copy(fontSize = 16.sp, fontFamily = figtree, letterSpacing = 0.sp),
                titleSmall = baseline.titleSmall.copy(fontSize = 14.sp, fontFamily = figtree, letterSpacing = 0.sp),
                bodyLarge = baseline.bodyLarge.copy(fontSize = 18.sp, fontFamily = figtree, letterSpacing = 0.sp),
                bodyMedium = baseline.bodyMedium.copy(fontSize = 16.sp, fontFamily = figtree, letterSpacing = 0.sp),
                bodySmall = baseline.bodySmall.copy(fontSize = 14.sp, fontFamily = figtree, letterSpacing = 0.sp),
                labelLarge = baseline.labelLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree, letterSpacing = 0.sp),
                labelMedium = baseline.labelMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree, letterSpacing = 0.sp),
                labelSmall = baseline.labelSmall.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = figtree, letterSpacing = 0.sp),
            )
        }
}
