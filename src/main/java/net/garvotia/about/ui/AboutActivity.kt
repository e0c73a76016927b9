/*
 * Shows the about screen in the app theme and maps each of its callbacks to an action: navigating
 * up, starting feedback, or opening the changelog history, library licence or icon dialog.
 */
package net.garvotia.about.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import net.garvotia.core.domain.navigateUp
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.theme.AzureTheme

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base activity must finish its own setup before content is set.
        super.onCreate(savedInstanceState)

        setContent {
            AzureTheme {
                // Every click builds a new dialog instance and adds it to supportFragmentManager
                // under a tag matching its class name.
                AboutScreen(
                    onUpNavigationClick = { navigateUp() },
                    onFeedbackMenuClick = { startFeedback() },
                    onMoreChangeLogClick = {
                        ChangeLogHistoryDialogFragment()
                            .show(supportFragmentManager, "ChangeLogHistoryDialogFragment")
                    },
                    onLicenceClick = {
                        LibrariesDialogFragment()
                            .show(supportFragmentManager, "LibrariesDialogFragment")
                    },
                    onIconsClick = {
                        IconDialogFragment()
                            .show(supportFragmentManager, "IconDialogFragment")
                    }
                )
            }
        }
    }

}
