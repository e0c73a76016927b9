/*
 * Shows all routes in a grid, with an extra first cell, and reports the tapped route to the
 * hosting activity, which must implement OnRouteSelectedListener. Each onActivityCreated releases
 * the previous load and cursor, builds a new adapter and starts load(). load() queries the routes
 * off the main thread and prepends that extra row before the cursor reaches the adapter.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.GridView;

import com.mikepenz.iconics.Iconics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.adapter.RouteGridAdapter;
import net.garvotia.data.database.table.RoutesTable;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Route;
import net.garvotia.fragment.GridFragment;

public class RouteTagFragment extends GridFragment {
	private RoutesDatabaseGateway mRoutesDatabaseGateway;
	private CursorAdapter mAdapter;
	private Disposable mDisposable;
	private OnRouteSelectedListener mCallback;

	public interface OnRouteSelectedListener {
		void onRouteSelected(Route route);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// A retained instance may still have an earlier load running and a cursor attached, so
		// both are released before the adapter is replaced.
		if (mDisposable != null) {
			mDisposable.dispose();
		}
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		mRoutesDatabaseGateway = new RoutesDatabaseGateway();
		mAdapter = new RouteGridAdapter(getActivity(), null);
		setListAdapter(mAdapter);

		load();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement the listener.
		mCallback = (OnRouteSelectedListener) activity;
	}

	@Override
	public void onDestroy() {
		mDisposable.dispose();
		super.onDestroy();
	}

	@Override
	public void onListItemClick(GridView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		final Route route;
		// The click on the prepended row arrives with id -1 and is reported to the listener as a
		// null route.
		if (id == -1) {
			route = null;
		} else {
			final Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			route = mRoutesDatabaseGateway.getSingleFromCursor(cursor);
		}
		mCallback.onRouteSelected(route);
	}

	public void load() {
		mDisposable = mRoutesDatabaseGateway.getRoutes()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(addAllLinesRow())
				.subscribeWith(new DisposableSingleObserver<Cursor>() {
					@Override
					public void onSuccess(final Cursor cursor) {
						// A cursor that arrives after disposal is closed, because no adapter will
						// take ownership of it.
						if (isDisposed()) {
							cursor.close();
							return;
						}
						final Cursor oldCursor = mAdapter.swapCursor(cursor);
						if (oldCursor != null) {
							oldCursor.close();
						}
					}

					@Override
					public void onError(final Throwable e) {
						Log.e(Iconics.TAG, e.getMessage(), e);
					}
				});
	}

	/**
	 * This builds a one-row cursor with the table's columns, sets only the first column to "-1"
	 * and leaves the rest null, then merges it ahead of the query result. That row becomes
	 * position 0 and every real route shifts down by one.
	 */
	private Function<Cursor, Cursor> addAllLinesRow() {
		return (originalCursor -> {
			final MatrixCursor allLinesCursor = new MatrixCursor(RoutesTable.PROJECTION);
			String[] allLines = new String[RoutesTable.PROJECTION.length];
			allLines[0] = String.valueOf(-1);
			allLinesCursor.addRow(allLines);
			return new MergeCursor(new Cursor[]{ allLinesCursor, originalCursor });
		});
	}
}
