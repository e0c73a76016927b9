/*
 * Sets up the shared dashboard traffic fragment for all alerts, using a fragment-scoped view
 * model.
 */
package net.garvotia.alerts.ui.dashboard

import androidx.fragment.app.viewModels

class DashboardTrafficFragment : BaseDashboardTrafficFragment() {

    override val isForBookmarks = false
    override val dashboardTrafficViewModel: DashboardAlertViewModel by viewModels()
}
