/*
 * Shows the change log history as a dialog whose content is a Compose screen. Tapping an entry
 * opens a separate dialog for that entry on top of this one.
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

class ChangeLogHistoryDialogFragment : BottomSheetDialogWhenLargeFragment() {

    override fun getTitleResId(): Int = R.string.ui_about_whatsNew

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // The padding theme attribute is resolved once through remember, then
                // dimensionResource turns it into the horizontal content padding.
                val horizontalPadding = dimensionResource(
                    remember { context.getAttrResourceId(R.attr.dialogPreferredPadding) }
                )
                AzureTheme {
                    // Each click builds a new ChangeLogDialogFragment for the clicked entry and
                    // shows it through childFragmentManager, which nests it inside this dialog.
                    ChangeLogScreen(
                        contentPaddingValues = PaddingValues(horizontal = horizontalPadding),
                        onChangeLogClick = {
                            ChangeLogDialogFragment.create(it)
                                .show(childFragmentManager, "ChangeLogDialogFragment")
                        })
                }
            }
        }
    }
}
