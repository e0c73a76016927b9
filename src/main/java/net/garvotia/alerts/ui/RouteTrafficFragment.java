/*
 * Shows the alerts for one route. The route travels as a parcelable argument, is read back in
 * onCreate, and get() passes its code to the alerts repository supplied by the base fragment.
 */
package net.garvotia.alerts.ui;

import android.os.Bundle;

import java.util.List;

import net.garvotia.alerts.data.model.Alert;
import net.garvotia.routes.data.model.Route;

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
	protected List<Alert> get() {
		// The second filter argument is passed as null; mRoute must already have been set by
		// onCreate.
		return getAlertsRepository().getByRoute(mRoute.getCode(), null);
	}
}
