/*
 * Shows the detail screen for a single alert with Compose. The create function builds the launch
 * Intent and hands it to AlertDetailViewModel.putExtra to attach the alert. The activity collects
 * the view model's uiState and passes it to AlertDetailScreen. Likes, comments, reports and the
 * actions menu go to view model methods. Translate and share go to the two controllers, with the
 * activity as context.
 */
package net.garvotia.alerts.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.domain.AlertShareController
import net.garvotia.alerts.domain.AlertTranslateController
import net.garvotia.alerts.ui.compose.AlertDetailScreen
import net.garvotia.alerts.ui.dashboard.AlertDetailViewModel
import net.garvotia.core.domain.navigateUp
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.theme.AzureTheme

class AlertDetailActivity : BaseActivity() {

    companion object {
        /**
         * Callers must launch the Intent that putExtra returns, not the one built on the line
         * above, since the alert is attached there.
         */
        fun create(context: Context, alert: Alert): Intent {
            val intent = Intent(context, AlertDetailActivity::class.java)
            return AlertDetailViewModel.putExtra(intent, alert)
        }
    }

    /**
     * The controllers are plain fields, so they are recreated with each activity instance and do
     * not survive configuration changes the way the view model does.
     */
    private val alertTranslateController = AlertTranslateController()
    private val alertShareController = AlertShareController()
    private val alertDetailViewModel: AlertDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both scrim colors are transparent, so content draws behind the navigation bar in light
        // and dark mode alike.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))

        // Contrast workaround for navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The property exists only from API 29, hence the version guard.
            window.isNavigationBarContrastEnforced = false
        }

        setContent {
            // Each new uiState emission recomposes the screen and rebuilds these callbacks, so the
            // alert-level translate and share lambdas read uiState.alert from the latest state.
            val uiState by alertDetailViewModel.uiState.collectAsState()

            AzureTheme {
                AlertDetailScreen(
                    uiState = uiState,
                    onBackClick = { navigateUp() },
                    onActionsClick = alertDetailViewModel::onNotificationMenuClick,
                    onOpenFeedback = { startFeedback() },
                    onLikeClick = alertDetailViewModel::onLikeClick,
                    onCommentChanged = alertDetailViewModel::onAlertCommentChanged,
                    onCommentLikeClick = alertDetailViewModel::onAlertCommentLikeClick,
                    onCommentPostClick = alertDetailViewModel::onAlertCommentPostClick,
                    onCommentTranslateClick = { view -> alertTranslateController.translate(this, view) },
                    onCommentShareClick = { view -> alertShareController.share(this, view) },
                    onAlertTranslateClick = {
                        alertTranslateController.translate(
                            this,
                            uiState.alert,
                        )
                    },
                    onAlertShareClick = { alertShareController.share(this, uiState.alert) },
                    onReportAlertAsSpamClick = alertDetailViewModel::onReportAsSpamClick,
                    onReportAlertAsInappropriateContentClick = alertDetailViewModel::onReportAsInappropriateClick,
                    onReportAlertCommentAsSpamClick = alertDetailViewModel::onCommentReportAsSpamClick,
                    onReportAlertCommentAsInappropriateContentClick = alertDetailViewModel::onCommentReportAsInappropriateClick,
                )
            }
        }
    }

}
