/*
 * Lists every route from the database and opens the route screen for the tapped row. Routes load
 * off the main thread in onCreate, and again when the view is recreated. A receiver registered
 * between onAttach and onDetach reloads the list whenever the database-updated action arrives.
 * onDestroyView closes the adapter's cursor and disposes pending loads.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.activity.RouteActivity;
import net.garvotia.adapter.RouteAdapter;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Route;
import net.garvotia.fragment.StickyListFragment;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.LogUtil;

public class RoutesFragment extends StickyListFragment {
	private static final String TAG = LogUtil.makeLogTag(RoutesFragment.class);

	private final CompositeDisposable mDisposables = new CompositeDisposable();
	private RoutesDatabaseGateway mRoutesDatabaseGateway;
	private RouteAdapter mAdapter;

	private final BroadcastReceiver mDatabaseUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctxt, final Intent intent) {
			if ("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED".equals(intent.getAction())) {
				load();
			}
		}
	};

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		activity.registerReceiver(mDatabaseUpdateReceiver, new IntentFilter("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED"));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new RouteAdapter(getActivity(), null);
		mRoutesDatabaseGateway = new RoutesDatabaseGateway();

		AnswerUtils.logContentView("RoutesView");

		load();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(mAdapter);
		setListShownNoAnimation(false);
		// The composite holds the load started in onCreate until onDestroyView clears it, so this
		// reloads only when the view is recreated.
		if (mDisposables.size() == 0) {
			load();
		}
	}

	@Override
	public void onDestroyView() {
		final Cursor oldCursor = mAdapter.swapCursor(null);
		if (oldCursor != null) {
			oldCursor.close();
		}
		// clear() disposes the pending loads but keeps the composite usable, so later loads can
		// still be added to it.
		mDisposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		requireContext().unregisterReceiver(mDatabaseUpdateReceiver);
		super.onDetach();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		final Cursor cursor = mAdapter.getCursor();
		// The position indexes the adapter's cursor directly.
		cursor.moveToPosition(position);
		final Route route = mRoutesDatabaseGateway.getSingleFromCursor(cursor);

		startActivity(RouteActivity.create(getActivity(), route));
	}

	private void load() {
		// doOnSubscribe adds each subscription to the composite. A result that arrives after
		// disposal is closed instead of being shown.
		new RoutesDatabaseGateway().getRoutes()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<Cursor>() {
					@Override
					public void onSuccess(final Cursor cursor) {
						if (isDisposed()) {
							cursor.close();
							return;
						}
						final Cursor oldCursor = mAdapter.swapCursor(cursor);
						if (oldCursor != null) {
							oldCursor.close();
						}
						setListShown(true);
					}

					@Override
					public void onError(final Throwable e) {
						// On failure the adapter is emptied and its old cursor is closed, so no
						// stale rows remain.
						final Cursor oldCursor = mAdapter.swapCursor(null);
						if (oldCursor != null) {
							oldCursor.close();
						}
					}
				});
	}
}
