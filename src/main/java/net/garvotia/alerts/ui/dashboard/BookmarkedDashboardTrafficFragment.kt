/*
 * Sets up the shared dashboard traffic fragment for bookmarks, using a bookmarked alert view model
 * scoped to this fragment.
 */
package net.garvotia.alerts.ui.dashboard

import androidx.fragment.app.viewModels

class BookmarkedDashboardTrafficFragment : BaseDashboardTrafficFragment() {

    override val isForBookmarks = true
    override val dashboardTrafficViewModel: BookmarkedDashboardAlertViewModel by viewModels()
}
