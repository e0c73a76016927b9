package net.garvotia.fragment.impl;

import android.os.Bundle;

import io.reactivex.Single;

import java.util.List;

import net.garvotia.data.model.Route;
import net.garvotia.data.model.Traffic;
import net.garvotia.fragment.AbstractTrafficFragment;

/**
 * Traffic messages for a single route. The route is read only from the arguments, so instances
 * must come from create or createArgs.
 */
public class RouteTrafficFragment extends AbstractTrafficFragment {

	private static final String KEY_ROUTE = "RouteTrafficFragment.ROUTE";

	private Route mRoute;

	public static Bundle createArgs(Route route) {
		final Bundle args = new Bundle();
		args.putParcelable(KEY_ROUTE, route);
		return args;
	}

	public static RouteTrafficFragment create(final Route route) {
		final RouteTrafficFragment result = new RouteTrafficFragment();
		final Bundle args = createArgs(route);
		args.putParcelable(KEY_ROUTE, route);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		mRoute = getArguments().getParcelable(KEY_ROUTE);
	}

	@Override
	protected Single<List<Traffic>> get() {
		// mRoute must not be null, because its code selects the messages.
		return getTrafficsRepository().getByRoute(mRoute.getCode());
	}
}
