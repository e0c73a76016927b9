/*
 * Shows current traffic disruptions through AbstractTrafficFragment, with getInstants as the data
 * source, and reloads whenever a NEW_TRAFFIC broadcast arrives. The receiver is registered in
 * onAttach and unregistered in onDetach, so it only fires between those calls. On resume the
 * fragment clears traffic notifications and refreshes the menu. In that menu the bell icon shows
 * and toggles the traffic notifications preference.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import io.reactivex.Single;

import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.TrafficSubscriptionsActivity;
import net.garvotia.data.model.Traffic;
import net.garvotia.fragment.AbstractTrafficFragment;
import net.garvotia.manager.TrafficNotificationsManager;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

/**
 * Fragment d'affichage des perturbations instantanées.
 */
public class InstantTrafficFragment extends AbstractTrafficFragment {

	private static final String TAG = LogUtil.makeLogTag(InstantTrafficFragment.class);

	private TrafficNotificationsManager mTrafficNotificationsManager;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
        final IntentFilter intentFilter = new IntentFilter("net.garvotia.action.NEW_TRAFFIC");
        getActivity().registerReceiver(mOnNewTrafficBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTrafficNotificationsManager = new TrafficNotificationsManager(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces onPrepareOptionsMenu to run again, so the bell reflects a preference that may
		// have changed while the screen was away.
		getActivity().invalidateOptionsMenu();
		mTrafficNotificationsManager.clearNotifications();
	}
	
	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(mOnNewTrafficBroadcastReceiver);
		super.onDetach();
	}

	@Override
	protected Single<List<Traffic>> get() {
		return getTrafficsRepository().getInstants();
	}

	private final BroadcastReceiver mOnNewTrafficBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

	/*
	 * Menu.
	 */

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		final MenuItem item = menu.findItem(R.id.menuNotifications);
		// The notifications item may not be in the menu, in which case nothing is updated.
		if (item != null) {
			final boolean isActive = PrefUtils.areTrafficNotificationsEnabled(getActivity());
			item.setIcon(isActive ? R.drawable.ic_bell : R.drawable.ic_bell_off);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuNotifications) {
			final boolean isActive = PrefUtils.areTrafficNotificationsEnabled(getActivity());
			// Flips the preference, then redraws the menu: enabled becomes disabled and the icon
			// switches to ic_bell_off.
			PrefUtils.setTrafficNotificationsEnabled(getActivity(), !isActive);
			getActivity().invalidateOptionsMenu();
			return true;
		} else if (item.getItemId() == R.id.menuTrafficNotificationRoutes) {
			final Intent intent = new Intent(getActivity(), TrafficSubscriptionsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
}
