/*
 * Shows the directions of one route as a list whose first row is an extra "all directions" entry,
 * and reports the user's pick to the host activity. The host must implement
 * OnDirectionSelectedListener: onAttach casts it, and onActivityCreated creates the gateway and
 * adapter, then loads the host's route if it has one. setRoute queries the directions for the
 * current date, puts the extra row in front with a MergeCursor and swaps the result into the
 * adapter on the main thread. A click on the extra row reports null; a click on any other row
 * turns that row into a Direction asynchronously. onDestroy disposes both subscriptions and
 * releases the adapter's cursor.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.mikepenz.iconics.Iconics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.Date;

import net.garvotia.R;
import net.garvotia.adapter.SmallDirectionAdapter;
import net.garvotia.data.database.table.DirectionsView;
import net.garvotia.data.gateway.database.DirectionsDatabaseGateway;
import net.garvotia.data.model.Direction;
import net.garvotia.data.model.Route;
import net.garvotia.fragment.ListFragment;

public class DirectionTagFragment extends ListFragment {

    /**
     * Holds the merged cursor that setRoute builds, so its row positions include the extra row at
     * position 0.
     */
    private CursorAdapter mAdapter;
    private DirectionsDatabaseGateway mDirectionsDatabaseGateway;

    private OnDirectionSelectedListener mCallback;

    private Disposable mRouteDisposable;
    private Disposable mDirectionDisposable;

    /**
     * Contract the host activity must implement, both to supply the route and to receive the
     * selection.
     */
    public interface OnDirectionSelectedListener {
        @Nullable
        Route getRoute();

        void onDirectionSelected(@Nullable Direction direction);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement the listener.
        this.mCallback = (OnDirectionSelectedListener) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance is kept across configuration changes, so onActivityCreated runs again with
        // the previous adapter still set.
        setRetainInstance(true);

        this.mDirectionsDatabaseGateway = new DirectionsDatabaseGateway();
        // changeCursor closes the cursor held by the old adapter before it is replaced, so that
        // cursor is not leaked.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        this.mAdapter = new SmallDirectionAdapter(getActivity(), null);
        this.setListAdapter(mAdapter);

        // The host may not have a route yet; it can call setRoute later.
        final Route route = mCallback.getRoute();
        if (route != null) {
            setRoute(route);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false);
    }

    @Override
    public void onDestroy() {
        if (mRouteDisposable != null) {
            mRouteDisposable.dispose();
        }
        if (mDirectionDisposable != null) {
            mDirectionDisposable.dispose();
        }
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }

        super.onDestroy();
    }

    /**
     * Set souscription route to load directions.
     * @param route The {@link Route} of directions.
     */
    public void setRoute(@NonNull final Route route) {
        // Hides the list until onSuccess shows it again. Must be called after onActivityCreated,
        // because the gateway used below is created there.
        this.setListShownNoAnimation(false);

        // Only the latest route's query may update the list, so any earlier query still pending is
        // dropped.
        if (mRouteDisposable != null) {
            mRouteDisposable.dispose();
        }
        mRouteDisposable = mDirectionsDatabaseGateway.getDirections(new Date(), route.getId())
        .map(addAllDirectionsRow())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(getObserver());
    }

    /**
     * Return observer to update list.
     * @return
     *  {@link DisposableSingleObserver} to handle cursor.
     */
    @NonNull
    private DisposableSingleObserver<Cursor> getObserver() {
        return new DisposableSingleObserver<Cursor>() {
            @Override
            public void onSuccess(Cursor cursor) {
                // Drops a result that arrives after the subscription was disposed.
                if (isDisposed()) {
                    return;
                }

                // swapCursor returns the old cursor without closing it, so it is closed here.
                final Cursor cursorToClose = mAdapter.swapCursor(cursor);
                if (cursorToClose != null) {
                    cursorToClose.close();
                }

                getListView().setSelection(0);
                setListShown(true);
            }

            @Override
            public void onError(Throwable e) {
                // On error the list stays hidden and only a log entry is written.
                Log.e(Iconics.TAG, e.getMessage(), e);
            }
        };
    }

    @NonNull
    private Function<Cursor, Cursor> addAllDirectionsRow() {
        return cursor -> {
            // The extra row uses the same projection as the query, so the two cursors' columns
            // line up in the MergeCursor. Only the first column is filled, with -1, the id that
            // onListItemClick treats as "all directions". For example, 3 directions from the
            // database give 4 rows, and the extra one is at position 0.
            final MatrixCursor extras = new MatrixCursor(DirectionsView.PROJECTION);
            final String[] values = new String[DirectionsView.PROJECTION.length];
            values[0] = String.valueOf(-1);
            extras.addRow(values);

            final Cursor[] cursors = {
                    extras,
                    cursor
            };
            return new MergeCursor(cursors);
        };
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // A null direction means that no single direction is chosen.
        if (id == -1) {
            mCallback.onDirectionSelected(null);
        }
        else {
            final Cursor cursor = mAdapter.getCursor();
            // The adapter's cursor is the merged one, so the list position indexes it directly:
            // position 2 is the second database row.
            cursor.moveToPosition(position);

            // Drops any earlier click still being resolved, so only the latest selection reaches
            // the callback.
            if (mDirectionDisposable != null) {
                mDirectionDisposable.dispose();
            }
            mDirectionDisposable = mDirectionsDatabaseGateway.getSingleFromCursorAsync(cursor)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableSingleObserver<Direction>() {
                @Override
                public void onSuccess(Direction direction) {
                    if (isDisposed()) {
                        return;
                    }

                    mCallback.onDirectionSelected(direction);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(Iconics.TAG, e.getMessage(), e);
                }
            });
        }
    }
}
