/*
 * Lists the stops of one route direction, marks the stop nearest the user and the bus positions
 * for the chosen date, and can switch to a searchable stop list from the options menu. onCreate
 * reads route, direction and date from the saved state or the arguments. load() then fills the
 * step adapter off the main thread and, on success, runs findClosest() and loadBusPositions().
 * Fused location updates, active between onResume and onPause, keep the nearest stop current, and
 * time broadcasts refresh the bus positions.
 */
package net.garvotia.fragment.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.activity.RouteActivity;
import net.garvotia.activity.StopActivity;
import net.garvotia.adapter.StopStepAdapter;
import net.garvotia.adapter.StopUiSearchCursorAdapter;
import net.garvotia.data.gateway.database.BusPositionsDatabaseGateway;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Direction;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Stop;
import net.garvotia.fragment.ListFragment;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PermissionUtils;

public class RouteStopsFragment extends ListFragment implements SearchView.OnQueryTextListener, GoogleApiClient.ConnectionCallbacks, LocationListener {
	private static final String TAG = LogUtil.makeLogTag(RouteStopsFragment.class);

	private static final String KEY_ROUTE = "RouteStopsFragment.ROUTE";
	private static final String KEY_DIRECTION = "RouteStopsFragment.DIRECTION";
	private static final String KEY_DATE = "RouteMapFragment.DATE";

	private StopStepAdapter mAdapter;
	private StopUiSearchCursorAdapter mSearchAdapter;
	private Direction mDirection;
	private Route mRoute;
	private StopsDatabaseGateway mStopsDatabaseGateway;
	private BusPositionsDatabaseGateway mBusPositionsDatabaseGateway;
	private CompositeDisposable mDisposables = new CompositeDisposable();

	/**
	 * The date decides whether bus positions are shown (only when it is today) and is passed on
	 * when a stop is opened.
	 */
	private Date mDate;

	/**
	 * The filter is built in the constructor for the three time broadcasts, registered in onResume
	 * and unregistered in onPause.
	 */
	private final IntentFilter mIntentFilter;
	private View mEmptyView;
	private GoogleApiClient mGoogleApiClient;
	private FusedLocationProviderApi mFusedLocationProviderApi;
	private LocationRequest mLocationRequest;

	/**
	 * A null date is stored as the current time, so onCreate always finds a timestamp under the
	 * date key.
	 */
	public static Bundle createArgs(Route route, Direction direction, Date date) {
		final Bundle result = new Bundle();
		result.putParcelable(KEY_ROUTE, route);
		result.putParcelable(KEY_DIRECTION, direction);
		result.putLong(KEY_DATE, date == null ? System.currentTimeMillis() : date.getTime());
		return result;
	}

	public static RouteStopsFragment create(final Route route, final Direction direction, final Date date) {
		final RouteStopsFragment routeStopsFragment = new RouteStopsFragment();
		routeStopsFragment.setArguments(createArgs(route, direction, date));
		return routeStopsFragment;
	}

	public RouteStopsFragment() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so its adapters and cursors
		// survive and onActivityCreated can reuse a filled adapter instead of reloading.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Saved state takes precedence over the arguments; onSaveInstanceState writes the same
		// three keys, so either bundle can be read the same way.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

		mRoute = args.getParcelable(KEY_ROUTE);
		mDirection = args.getParcelable(KEY_DIRECTION);
		mDate = new Date(args.getLong(KEY_DATE));

		mBusPositionsDatabaseGateway = new BusPositionsDatabaseGateway();
		mStopsDatabaseGateway = new StopsDatabaseGateway();

		mSearchAdapter = new StopUiSearchCursorAdapter(getActivity(), null);
		mSearchAdapter.setFilterQueryProvider(mFilterQueryProvider);

		mAdapter = new StopStepAdapter(getActivity(), null);
		// The route must be non-null here, because the step adapter takes the route's back colour.
		mAdapter.setColor(mRoute.getBackColor());

		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.build();
		mFusedLocationProviderApi = LocationServices.FusedLocationApi;
		// The request asks for high-accuracy fixes every 10 seconds (10000 ms), no more often than
		// every 3 seconds, and only after a move of at least 5 metres.
		mLocationRequest = LocationRequest.create()
				.setInterval(TimeUnit.SECONDS.toMillis(10))
				.setFastestInterval(TimeUnit.SECONDS.toMillis(3))
				.setSmallestDisplacement(5)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list_stops, container, false);
		mEmptyView = root.findViewById(android.R.id.empty);
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setEmptyView(mEmptyView);
		lv.setAdapter(mAdapter);

		// A restored instance with a filled adapter is shown at once; otherwise the progress state
		// stays until load() succeeds and calls setListShown(true).
		if (savedInstanceState != null && !mAdapter.isEmpty()) {
			setListShownNoAnimation(true);
		} else {
			load();
			setListShownNoAnimation(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mIntentReceiver, mIntentFilter);
		// This avoids starting a second connect while one is in progress; location updates are
		// requested later, in onConnected.
		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
		// Bus positions are refreshed on every resume, because time broadcasts are not received
		// while the fragment is paused.
		loadBusPositions();
	}

	@Override
	public void onPause() {
		// Updates are removed only while the client is connected, and before it is disconnected.
		if (mGoogleApiClient.isConnected()) {
			mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
		getActivity().unregisterReceiver(mIntentReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Both adapters own their cursors, so the swapped-out cursors are closed here. Disposing
		// the composite afterwards stops any pending load from delivering a new cursor.
		final Cursor oldCursor = mAdapter.swapCursor(null);
		if (oldCursor != null) {
			oldCursor.close();
		}

		final Cursor oldSearchCursor = mSearchAdapter.swapCursor(null);
		if (oldSearchCursor != null) {
			oldSearchCursor.close();
		}
		mDisposables.dispose();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putParcelable(KEY_ROUTE, mRoute);
		outState.putParcelable(KEY_DIRECTION, mDirection);
		outState.putLong(KEY_DATE, mDate.getTime());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem searchItem = menu.findItem(R.id.menuSearch);
		if (searchItem != null) {
			// Search is offered only once a direction is known, because the search query needs the
			// direction's id.
			searchItem.setVisible(mDirection != null);
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(final MenuItem menuItem) {
					enterSearchMode(menu);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
					exitSearchMode(menu);
					return true;
				}
			});

			final SearchView searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
			}
		}
	}

	/**
	 * The date item is hidden, the search adapter is primed with an empty filter and made the list
	 * adapter; exitSearchMode undoes the first two steps. The host is told only when it is a
	 * RouteActivity.
	 */
	private void enterSearchMode(final Menu menu) {
		menu.findItem(R.id.menuCurrentDate).setVisible(false);

		mSearchAdapter.getFilter().filter("");
		setListAdapter(mSearchAdapter);

		if (getActivity() instanceof RouteActivity) {
			((RouteActivity) getActivity()).enterSearchMode();
		}
	}

	private void exitSearchMode(final Menu menu) {
		menu.findItem(R.id.menuCurrentDate).setVisible(true);

		setListAdapter(mAdapter);

		if (getActivity() instanceof RouteActivity) {
			((RouteActivity) getActivity()).exitSearchMode();
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menuSearch).setVisible(mDirection != null);
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// The connection can complete after the fragment has left its activity. Location
		// permission is checked before updates are requested.
		if (isDetached() || !isAdded()) {
			return;
		}

		if (PermissionUtils.checkLocationPermission(getActivity()) && mGoogleApiClient.isConnected()) {
			mFusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
	}

	private void load() {
		if (mDirection == null) {
			return;
		}

		// The cursor is queried on the io scheduler and delivered on the main thread.
		// doOnSubscribe adds this observer to the composite, so onDestroy can dispose it.
		mStopsDatabaseGateway.getCursor(mDirection.getId())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<Cursor>() {
					@Override
					public void onSuccess(final Cursor cursor) {
						// A disposed observer still receives the cursor, so it closes the cursor
						// instead of handing it to the adapter.
						if (isDisposed()) {
							cursor.close();
							return;
						}
						final Cursor oldCursor = mAdapter.swapCursor(cursor);
						if (oldCursor != null) {
							oldCursor.close();
						}
						setListShown(true);
						getListView().smoothScrollToPosition(0);

						// The nearest stop and the bus positions depend on the new cursor, so they
						// are recomputed only after it has been swapped in.
						findClosest();
						loadBusPositions();
					}

					@Override
					public void onError(final Throwable e) {
						// Errors are only logged, and the adapter keeps its previous cursor.
						Log.e(TAG, e.getMessage(), e);
					}
				});
	}

	private void loadBusPositions() {
		if (mDirection == null) {
			return;
		}

		// Bus positions apply only to today; for any other date the adapter's markers are cleared
		// and the list is redrawn.
		if (!DateUtils.isToday(mDate.getTime())) {
			mAdapter.clearBusPositions();
			mAdapter.notifyDataSetChanged();
		} else {
			mBusPositionsDatabaseGateway.getBusPositions(mDirection.getId())
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSubscribe(mDisposables::add)
					.subscribe(new DisposableSingleObserver<List<Long>>() {
						@Override
						public void onSuccess(final List<Long> busPositions) {
							if (isDisposed()) {
								return;
							}
							mAdapter.setBusPositions(busPositions);
							mAdapter.notifyDataSetChanged();
						}

						@Override
						public void onError(final Throwable e) {
							Log.e(TAG, e.getMessage(), e);
						}
					});
		}
	}

	public void setDirection(final Direction direction) {
		// The list reloads when the direction differs (two nulls count as equal) or when the
		// adapter is still empty, so a repeated call after an empty load retries. The menu is
		// rebuilt so the search item follows the new direction.
		if (!(mDirection == null ? direction == null : mDirection.equals(direction)) || mAdapter.isEmpty()) {
			mDirection = direction;
			setListShown(false);
			load();

			getActivity().invalidateOptionsMenu();
		} else {
			Log.w(TAG, "Same direction.");
		}
	}

	/**
	 * Only the bus positions depend on the date, so the stop list itself is not reloaded.
	 */
	public void setDate(Date date) {
		mDate = date;
		loadBusPositions();
	}

	public void scrollToNearest() {
		// The list jumps to the position last stored by findClosest().
		getListView().setSelection(mAdapter.getNearestPosition());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (mRoute == null || mDirection == null || mDate == null) {
			return;
		}
		// The attached adapter may be the step adapter or the search adapter, so the cursor comes
		// from whichever one is current, and position indexes into that cursor.
		final CursorAdapter adapter = (CursorAdapter) l.getAdapter();
		final StopsDatabaseGateway stopsDatabaseGateway = new StopsDatabaseGateway();
		final Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);

		final Stop stop = stopsDatabaseGateway.getSingleFromCursor(cursor);

		startActivity(StopActivity.create(getActivity(), stop, mDirection, mDate));
	}

	public void findClosest() {
		if (!PermissionUtils.checkLocationPermission(getActivity())) {
			return;
		}
		// The method returns silently without permission, a connected client, a last known fix, or
		// loaded stops.
		if (!mGoogleApiClient.isConnected() || mFusedLocationProviderApi.getLastLocation(mGoogleApiClient) == null
				|| mAdapter.getCursor() == null || mAdapter.getCount() == 0) {
			return;
		}

		Location location = mFusedLocationProviderApi.getLastLocation(mGoogleApiClient);

		if (location == null) {
			return;
		}

		LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
		final StopsDatabaseGateway stopsDatabaseGateway = new StopsDatabaseGateway();
		// The stops are read from the adapter's own cursor, which stays attached to the adapter.
		List<Stop> stops = stopsDatabaseGateway.asListKeepOpen(mAdapter.getCursor());

		// distanceBetween writes the distance in metres to results[0], and a linear scan keeps the
		// smallest. Example: stops at 120 m, 40 m and 75 m give position 1 with distance 40.
		float[] results = new float[2];
		float minDistance = Float.MAX_VALUE;
		int minDistancePosition = -1;
		for (int i = 0; i < stops.size(); ++i) {
			Stop stop = stops.get(i);
			LatLng latLng = new LatLng(stop.getLatitude(), stop.getLongitude());
			Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, latLng.latitude, latLng.longitude, results);

			if (results[0] < minDistance) {
				minDistance = results[0];
				minDistancePosition = i;
			}
		}

		mAdapter.setNearestPosition(minDistancePosition);
		mAdapter.setNearestDistance(minDistance);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every change of the query text reruns the filter, which calls mFilterQueryProvider on
		// the filter's worker thread.
		mSearchAdapter.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView.
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates can arrive after the fragment is detached, and findClosest needs the activity
		// for its permission check.
		if (!isAdded()) {
			return;
		}
		findClosest();
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * This runs on the filter's background thread, so blockingGet returns the cursor
	 * synchronously. With no direction it returns null, which leaves the search list empty.
	 */
	private final FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			if (mDirection == null) {
				return null;
			}

			StopsDatabaseGateway stopsDatabaseGateway = new StopsDatabaseGateway();
			return stopsDatabaseGateway.getCursor(mDirection.getId(), constraint.toString()).blockingGet();
		}
	};

	/**
	 * Every time broadcast reloads bus positions; loadBusPositions clears them itself when the
	 * date is not today.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			loadBusPositions();
		}
	};
}
