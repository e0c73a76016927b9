/*
 * Shows traffic forecasts only for the routes the user follows for traffic notifications. Those
 * route codes are read once from the default shared preferences in onCreate, joined with commas
 * and passed to the repository's daily-traffic query. The rows are drawn by a DailyTrafficAdapter,
 * and no options menu is offered.
 */
package net.garvotia.fragment.impl;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import io.reactivex.Single;

import java.util.List;
import java.util.Set;

import net.garvotia.R;
import net.garvotia.adapter.DailyTrafficAdapter;
import net.garvotia.adapter.TrafficsAdapter;
import net.garvotia.data.model.Traffic;
import net.garvotia.fragment.AbstractTrafficFragment;
import net.garvotia.utils.QueryUtils;

public class DailyTrafficFragment extends AbstractTrafficFragment {

    /**
     * Null when the preference was never set. It is read only in onCreate, so later changes to the
     * preference apply only after the fragment is recreated.
     */
    private Set<String> mFollowedRouteCodes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        mFollowedRouteCodes = getFollowedRouteCodes();
    }

    @Override
    protected TrafficsAdapter getAdapter(final Context context) {
        return new DailyTrafficAdapter(context);
    }

    @Override
    protected Single<List<Traffic>> get() {
        // For example, the followed codes {"A", "B"} become "A,B", in the set's iteration order.
        final String routeCodes = QueryUtils.join(",", mFollowedRouteCodes);
        return getTrafficsRepository().getForecastsForDailyTraffic(routeCodes);
    }

    private Set<String> getFollowedRouteCodes() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getStringSet(getString(R.string.settings_trafficNotificationRoutes), null);
    }

}
