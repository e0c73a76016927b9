/*
 * Shows the icon licences screen inside a dialog, with content drawn by Compose. The title comes
 * from getTitleResId, and onCreateView builds a ComposeView that pads the screen to the theme's
 * preferred dialog padding.
 */
package net.garvotia.about.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.dimensionResource
import net.garvotia.R
import net.garvotia.core.domain.getAttrResourceId
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import net.garvotia.core.ui.theme.AzureTheme

class IconDialogFragment : BottomSheetDialogWhenLargeFragment() {

    override fun getTitleResId(): Int = R.string.ui_about_licences_icons

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // The attribute lookup is remembered, so it is not repeated on recomposition,
                // while dimensionResource maps it to a Dp.
                val horizontalPadding = dimensionResource(
                    remember { context.getAttrResourceId(R.attr.dialogPreferredPadding) }
                )
                AzureTheme {
                    // Only horizontal padding is passed, so the vertical edges are left to
                    // IconsScreen.
                    IconsScreen(contentPaddingValues = PaddingValues(horizontal = horizontalPadding))
                }
            }
        }
    }
}
