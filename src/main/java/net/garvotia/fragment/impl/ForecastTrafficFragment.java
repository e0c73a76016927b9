/*
 * Traffic list that shows forecasts from the traffics repository through the base class's get
 * hook. Its menu toggles the daily traffic notification preference, with a bell icon showing the
 * current state, and opens the screen for traffic subscription routes.
 */
package net.garvotia.fragment.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import io.reactivex.Single;

import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.TrafficSubscriptionsActivity;
import net.garvotia.data.model.Traffic;
import net.garvotia.fragment.AbstractTrafficFragment;
import net.garvotia.utils.PrefUtils;

public class ForecastTrafficFragment extends AbstractTrafficFragment {

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem menuItem = menu.findItem(R.id.menuNotifications);
        if (menuItem != null) {
            // Bell when daily traffic notifications are on, crossed-out bell when they are off.
            menuItem.setIcon(PrefUtils.isDailyTrafficEnabled(getActivity()) ? R.drawable.ic_bell : R.drawable.ic_bell_off);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.menuNotifications) {
            final boolean enabled = PrefUtils.isDailyTrafficEnabled(getActivity());
            // Flips the stored preference.
            PrefUtils.setDailyTrafficEnabled(getActivity(), !enabled);
            // Rebuilding the menu runs onPrepareOptionsMenu again, so the icon shows the new
            // state.
            getActivity().invalidateOptionsMenu();
            return true;
        }
        else if (item.getItemId() == R.id.menuTrafficNotificationRoutes) {
            // This branch does not return true, so the item also goes to the base class's
            // handling.
            startActivity(new Intent(getActivity(), TrafficSubscriptionsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected Single<List<Traffic>> get() {
        // Supplies the base class with forecast traffic instead of another list.
        return getTrafficsRepository().getForecasts();
    }

}
