/*
 * Builds a notification title from a list of traffic targets: a pluralised prefix chosen by list
 * size, followed by each target's route label joined with commas, or the all-routes string when
 * the list is null or empty.
 */
package net.garvotia.formatter;

import android.content.Context;
import android.content.res.Resources;

import java.util.Iterator;
import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.TrafficTarget;

public class NotificationRoutesTitleFormatter {

    private Resources mRes;
    /**
     * Reused across calls; format clears it first so no text from an earlier call carries over.
     */
    private StringBuilder mResult;

    public NotificationRoutesTitleFormatter(Context context) {
        mRes = context.getResources();
        mResult = new StringBuilder();
    }

    public String format(List<TrafficTarget> targetsList) {
        mResult.setLength(0);
        if (targetsList == null || targetsList.isEmpty()) {
            mResult.append(mRes.getString(R.string.ui_tag_allRoutes));
        } else {
            final String title = mRes.getQuantityString(R.plurals.ui_dailyTraffic_notification_routes_prefix, targetsList.size());
            mResult.append(title);
            final Iterator<TrafficTarget> iterator = targetsList.iterator();
            // Each label is preceded by a space and every label but the last gets a comma, so
            // labels A and B give the prefix followed by " A, B".
            while (iterator.hasNext()) {
                final TrafficTarget target = iterator.next();
                mResult.append(" ").append(target.routeLabel);
                if (iterator.hasNext()) {
                    mResult.append(",");
                }
            }
        }

        return mResult.toString();
    }
}
