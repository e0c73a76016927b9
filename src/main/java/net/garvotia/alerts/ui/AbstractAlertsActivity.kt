/*
 * Shows a Compose list of traffic alerts backed by a view model that each subclass supplies. Every
 * user action on the screen goes to one of three places: the view model, the alert detail screen,
 * or the translate and share helpers. onCreate gets the view model before it builds the UI and
 * turns its uiState into Compose state. onResume asks the view model to load each time the
 * activity comes back to the foreground.
 */
package net.garvotia.alerts.ui

import android.app.Application
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.garvotia.R
import net.garvotia.alerts.domain.AlertShareController
import net.garvotia.alerts.domain.AlertTranslateController
import net.garvotia.alerts.ui.dashboard.BaseDashboardAlertViewModel
import net.garvotia.alerts.ui.dashboard.DashboardTrafficScreen
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.navigateUp
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.OverflowMode
import net.garvotia.core.ui.compose.BaseScaffold
import net.garvotia.core.ui.theme.AzureTheme
import timber.log.Timber

abstract class AbstractAlertsActivity : BaseActivity() {

    /**
     * Both helpers belong to this activity instance and are used only from the translate and share
     * callbacks, which pass this activity as the context.
     */
    private val alertTranslateController = AlertTranslateController()
    private val alertShareController = AlertShareController()

    /**
     * Assigned in onCreate. onResume uses it, which is only valid because the activity lifecycle
     * always runs onCreate before onResume.
     */
    private lateinit var dashboardTrafficViewModel: BaseDashboardAlertViewModel

    /**
     * Called once per onCreate with the Application. The result is kept in
     * dashboardTrafficViewModel for the life of this activity instance.
     */
    abstract fun getViewModel(application: Application): BaseDashboardAlertViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContent, because the composition reads uiState right away and every
        // callback uses this field.
        dashboardTrafficViewModel = getViewModel(application)

        setContent {
            // Recomposes the screen every time the view model's uiState emits a new value.
            val uiState by dashboardTrafficViewModel.uiState.collectAsState()
            AzureTheme {
                AzureTheme {
                    BaseScaffold(
                        modifier = Modifier.imePadding(),
                        title = stringResource(id = R.string.ui_alerts_live_history),
                        onUpNavigationClick = { navigateUp() },
                        menuItems = listOf(
                            ActionItem(
                                nameRes = R.string.ui_feedback,
                                overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                                doAction = { startFeedback() },
                            ),
                        ),
                    ) { paddingValues ->
                        Box(modifier = Modifier.padding(paddingValues)) {
                            // When an alert is clicked, the detail screen gets whatever
                            // getOriginalTraffic returns for it. If that is null, the clicked
                            // alert itself is passed on. Refresh and retry both call load(true).
                            DashboardTrafficScreen(
                                uiState,
                                false,
                                onRefreshRequest = { dashboardTrafficViewModel.load(true) },
                                onRouteSelect = { route ->
                                    dashboardTrafficViewModel.onRouteSelect(route)
                                    route?.let {
                                        // A null route is still passed to the view model, but only
                                        // a non-null route is logged as a click event.
                                        FirebaseEvents.logAlertRouteClicked(it)
                                    }
                                },
                                onAlertClick = {
                                    val alert =
                                        dashboardTrafficViewModel.getOriginalTraffic(it) ?: it
                                    this@AbstractAlertsActivity.startActivity(
                                        AlertDetailActivity.create(
                                            this@AbstractAlertsActivity, alert
                                        )
                                    )
                                },
                                onAlertLikeClick = { dashboardTrafficViewModel.onAlertLikeClick(it) },
                                onAlertCommentClick = { dashboardTrafficViewModel.onAlertCommentClick(it) },
                                onTranslateClick = { alert ->
                                    alertTranslateController.translate(
                                        context = this@AbstractAlertsActivity,
                                        alert = alert,
                                    )
                                },
                                onShareClick = { alert ->
                                    alertShareController.share(this@AbstractAlertsActivity, alert)
                                },
                                onReportAsSpamClick = {
                                    dashboardTrafficViewModel.onReportAsSpamClick(it)
                                },
                                onReportAsInappropriateClick = {
                                    dashboardTrafficViewModel.onReportAsInappropriateClick(it)
                                },
                                onRetryClick = {
                                    dashboardTrafficViewModel.load(true)
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume")

        // Runs on every resume, including the first one right after onCreate. It calls load with
        // its default argument, while explicit refresh and retry pass true.
        dashboardTrafficViewModel.load()
    }
}
