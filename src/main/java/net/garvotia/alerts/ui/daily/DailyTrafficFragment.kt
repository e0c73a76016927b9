/*
 * Lists daily forecast alerts under DailyTrafficAdapter's headers, with no options menu. Followed
 * route codes are read from default shared preferences once in onCreate and cached, so get relies
 * on onCreate having run and misses settings changes until the fragment is recreated.
 */
package net.garvotia.alerts.ui.daily

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.AbstractTrafficFragment
import net.garvotia.alerts.ui.TrafficsAdapter
import net.garvotia.core.data.database.QueryUtils

class DailyTrafficFragment : AbstractTrafficFragment() {

    /**
     * Null before onCreate, and also when the preference was never saved.
     */
    private var followedRouteCodes: Set<String>? = null

    override fun getAdapter(context: Context): TrafficsAdapter {
        return DailyTrafficAdapter(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        followedRouteCodes = getFollowedRouteCodes()
    }

    override fun get(): List<Alert> {
        val followedRouteCodesStr = QueryUtils.join(",", followedRouteCodes)
        return alertsRepository.getForecastsForDailyAlert(followedRouteCodesStr)
    }

    private fun getFollowedRouteCodes(): Set<String>? {
        return PreferenceManager.getDefaultSharedPreferences(activity)
            .getStringSet(
                getString(R.string.settings_trafficNotificationRoutes),
                null
            )
    }

}
