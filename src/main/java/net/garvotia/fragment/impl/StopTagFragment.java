/*
 * Shows the stops of one direction as a list, with an extra first row meaning "no stop", and
 * reports the user's pick to the host activity. The host must implement OnStopSelectedListener,
 * which onAttach casts it to. onActivityCreated creates the gateway and the adapter, then loads
 * the stops at once if the host already has a direction. setDirection queries the stops on an I/O
 * thread, then on the main thread puts the extra row in front and swaps the merged cursor into the
 * adapter, closing the old cursor. A click maps the row back to a Stop through the same gateway,
 * or to null for the extra row.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.R;
import net.garvotia.adapter.StopAdapter;
import net.garvotia.data.database.table.StopsQueryTable;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Direction;
import net.garvotia.data.model.Stop;
import net.garvotia.fragment.ListFragment;
import net.garvotia.utils.LogUtil;

public class StopTagFragment extends ListFragment {

    private static final String TAG = LogUtil.makeLogTag(StopTagFragment.class);

    /**
     * Host activity set in onAttach; it supplies the first direction and receives every pick.
     */
    private OnStopSelectedListener mCallback;
    /**
     * Collects every query subscription so onDestroy can cancel any that are still running.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private CursorAdapter mAdapter;
    private StopsDatabaseGateway mStopsDatabaseGateway;

    /**
     * getDirection may return null, and then nothing loads until setDirection is called;
     * onStopSelected gets null when the extra "no stop" row is clicked.
     */
    public interface OnStopSelectedListener {
        Direction getDirection();

        void onStopSelected(Stop stop);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnStopSelectedListener.
        mCallback = (OnStopSelectedListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        mStopsDatabaseGateway = new StopsDatabaseGateway();

        // A retained instance can still hold the adapter from before recreation;
        // changeCursor(null) closes that adapter's cursor before a new adapter replaces it.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        mAdapter = new StopAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // This runs after the gateway and the adapter exist, because setDirection uses both.
        final Direction direction = mCallback.getDirection();
        if (direction != null) {
            setDirection(direction);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing first means a query that finishes later returns early instead of swapping a
        // cursor into an adapter whose cursor is being closed.
        mDisposables.dispose();
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false);
    }


    /**
     * Must be called after onActivityCreated, since it needs mStopsDatabaseGateway and mAdapter;
     * direction must not be null.
     */
    public void setDirection(final Direction direction) {
        mStopsDatabaseGateway.getCursor(direction.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<Cursor>() {
                    @Override
                    public void onSuccess(Cursor cursor) {
                        // After onDestroy has disposed the subscriptions, the result is ignored
                        // and the list is left as it is.
                        if (isDisposed()) {
                            return;
                        }
                        // Extra leading row with id -1 for the "no stop" choice
                        final MatrixCursor extras = new MatrixCursor(StopsQueryTable.PROJECTION);
                        // Every column stays null except the first, which gets -1; the adapter
                        // reports this value as the row id, which onListItemClick tests for.
                        final String[] row = new String[StopsQueryTable.PROJECTION.length];
                        row[0] = String.valueOf(-1L);
                        extras.addRow(row);

                        final Cursor[] cursors = new Cursor[]{extras, cursor};
                        // Rows of the merged cursor: position 0 is the extra row and positions 1
                        // onward are the query rows, so 3 stops give 4 rows.
                        final MergeCursor mergeCursor = new MergeCursor(cursors);
                        // swapCursor hands back the replaced cursor without closing it, so it is
                        // closed here.
                        final Cursor previous = mAdapter.swapCursor(mergeCursor);
                        if (previous != null) {
                            previous.close();
                        }
                        setListShown(true);
                        // Scrolls back to the top, where the "no stop" row is, after each load.
                        getListView().setSelection(0);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The error is logged even when the fragment is already destroyed.
                        Log.e(TAG, throwable.getMessage(), throwable);
                        if (isDisposed()) {
                            return;
                        }

                        setListShown(true);
                        // Clears the list so that the empty text, which carries the error message,
                        // is shown.
                        final Cursor cursor = mAdapter.swapCursor(null);
                        if (cursor != null) {
                            cursor.close();
                        }
                        setEmptyText(getString(R.string.ui_error_default));
                    }
                });
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        final Stop stop;

        // The id of -1 can only come from the extra row built in setDirection.
        if (id == -1) {
            stop = null;
        } else {
            final Cursor cursor = mAdapter.getCursor();
            // position indexes the merged cursor, so position 1 is the first real stop; moving the
            // cursor there lets the gateway read that row.
            cursor.moveToPosition(position);
            stop = mStopsDatabaseGateway.getSingleFromCursor(cursor);
        }

        mCallback.onStopSelected(stop);
    }

}
