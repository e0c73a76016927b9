/*
 * Turns a list of alert routes into one notification title line. It writes a plural-aware prefix
 * followed by the route labels, or a fixed all-routes text when the list is null or empty.
 */
package net.garvotia.alerts.domain

import android.content.Context
import net.garvotia.R
import net.garvotia.alerts.data.model.AlertEntity

class NotificationRoutesTitleFormatter(
    context: Context
) {

    private val res = context.resources
    /**
     * The builder is shared across calls and cleared at the start of format, so one instance must
     * not format from two threads at once.
     */
    private val result = StringBuilder()

    fun format(routes: List<AlertEntity>?): String {
        result.setLength(0)

        if (!routes.isNullOrEmpty()) {
            val prefix = res.getQuantityString(
                R.plurals.ui_dailyTraffic_notification_routes_prefix,
                routes.size
            )
            result.append(prefix)

            val routesIt = routes.iterator()
            // Labels are joined as " A, B, C": a space before each label and a comma after every
            // one except the last.
            while (routesIt.hasNext()) {
                val route = routesIt.next()
                result.append(" ").append(route.routeLabel)
                if (routesIt.hasNext()) {
                    result.append(",")
                }
            }
        } else {
            result.append(res.getString(R.string.ui_tag_allRoutes))
        }
        return result.toString()
    }

}
