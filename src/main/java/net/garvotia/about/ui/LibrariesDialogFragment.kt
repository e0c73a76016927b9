/*
 * Shows LibrariesScreen inside the shared dialog fragment base, with a title from a string
 * resource. Its horizontal padding comes from the theme's dialogPreferredPadding attribute, so the
 * list lines up with the dialog's own insets.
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

class LibrariesDialogFragment : BottomSheetDialogWhenLargeFragment() {

    override fun getTitleResId(): Int? {
        return R.string.ui_about_licences_libraries
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // remember keeps the attribute lookup to a single run when the content first
                // composes, not on each recomposition.
                val dialogPreferredPaddingValue = remember { context.getAttrResourceId(R.attr.dialogPreferredPadding) }
                // The resolved dimension resource becomes a Dp value for the list's horizontal
                // padding.
                val horizontalPadding = dimensionResource(dialogPreferredPaddingValue)

                AzureTheme {
                    LibrariesScreen(
                        contentPaddingValues = PaddingValues(horizontal = horizontalPadding)
                    )
                }
            }
        }
    }
}
