/*
 * Hosts a Compose screen of dashboard traffic alerts and forwards user actions either to a
 * subclass-supplied view model or to local translate and share controllers. Subclasses choose the
 * view model and whether the screen is in bookmarks mode. The view model's uiState drives what is
 * shown. Loading starts on resume and whenever the fragment becomes visible again, while refresh
 * and retry force a fetch.
 */
package net.garvotia.alerts.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

import net.garvotia.alerts.domain.AlertShareController
import net.garvotia.alerts.domain.AlertTranslateController
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.ui.theme.AzureTheme

import timber.log.Timber

abstract class BaseDashboardTrafficFragment : Fragment() {

    /**
     * Supplies uiState and receives load, route-selection and alert-reaction calls; the subclass
     * decides which alerts it serves.
     */
    protected abstract val dashboardTrafficViewModel: BaseDashboardAlertViewModel

    protected abstract val isForBookmarks: Boolean

    private val alertTranslateController = AlertTranslateController()
    private val alertShareController = AlertShareController()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // collectAsState recomposes the screen on every new state the view model emits.
                val uiState by dashboardTrafficViewModel.uiState.collectAsState()

                AzureTheme {
                    // Opening an alert prefers the view model's original traffic entry for that
                    // alert and falls back to the clicked alert. A route selection is logged to
                    // analytics only when the route is non-null.
                    DashboardTrafficScreen(
                        viewState = uiState,
                        isForBookmarks = isForBookmarks,
                        onRefreshRequest = { dashboardTrafficViewModel.load(forceFetch = true) },
                        onRouteSelect = { route ->
                            dashboardTrafficViewModel.onRouteSelect(route)
                            route?.let { FirebaseEvents.logAlertRouteClicked(it) }
                        },
                        onAlertClick = { alert ->
                            val alertWithTraffic = dashboardTrafficViewModel.getOriginalTraffic(alert) ?: alert
                            val intent = AlertDetailActivity.create(requireContext(), alertWithTraffic)
                            startActivity(intent)
                        },
                        onAlertLikeClick = { alert ->
                            dashboardTrafficViewModel.onAlertLikeClick(alert)
                        },
                        onAlertCommentClick = { alert ->
                            dashboardTrafficViewModel.onAlertCommentClick(alert)
                        },
                        onTranslateClick = { alert ->
                            alertTranslateController.translate(requireContext(), alert)
                        },
                        onShareClick = { alert ->
                            alertShareController.share(requireContext(), alert)
                        },
                        onReportAsSpamClick = { alert ->
                            dashboardTrafficViewModel.onReportAsSpamClick(alert)
                        },
                        onReportAsInappropriateClick = { alert ->
                            dashboardTrafficViewModel.onReportAsInappropriateClick(alert)
                        },
                        onRetryClick = { dashboardTrafficViewModel.load(forceFetch = true) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        Timber.i("onResume")
        super.onResume()
        // No forceFetch here, so the view model decides whether fresh data is needed; only refresh
        // and retry force it.
        dashboardTrafficViewModel.load()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Timber.i("onHiddenChanged hidden=$hidden")
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment through a show/hide transaction does not call onResume, so
        // this covers that case; hiding never triggers a load.
        if (!hidden) {
            dashboardTrafficViewModel.load()
        }
    }
}
