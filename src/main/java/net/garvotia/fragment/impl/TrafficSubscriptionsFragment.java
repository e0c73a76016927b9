/*
 * Lets the user choose which routes send traffic notifications. load() reads all routes from the
 * database into a RouteNotificationAdapter, and setCheckedRoutes then applies the checked route
 * codes saved in preferences. If nothing was saved, it checks the routes of bookmarked stops
 * instead. A switch turns on an automatic mode that stores its state right away, disables manual
 * checking and the three menu actions, and checks the bookmark routes. The manual choice is
 * written back to preferences in each onStop.
 */
package net.garvotia.fragment.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

import net.garvotia.R;
import net.garvotia.adapter.RouteNotificationAdapter;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.gateway.database.StopBookmarksDatabaseGateway;
import net.garvotia.fragment.ListFragment;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

public class TrafficSubscriptionsFragment extends ListFragment {

    private static final String TAG = LogUtil.makeLogTag(TrafficSubscriptionsFragment.class);

    /**
     * Created once in onCreate; because the instance is retained, the adapter keeps its cursor and
     * checks across recreation, so onActivityCreated can skip the reload.
     */
    private RouteNotificationAdapter mAdapter;
    private RoutesDatabaseGateway mRoutesDatabaseGateway;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Bound in onViewCreated; the click and menu handlers read it and so assume the view exists.
     */
    private SwitchCompat mAutoSubscriptionMode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mAdapter = new RouteNotificationAdapter(getActivity(), null);
        mRoutesDatabaseGateway = new RoutesDatabaseGateway();

        AnswerUtils.logContentView("TrafficSubscriptions");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        setListShownNoAnimation(true);

        // An empty adapter means the routes were never loaded or the load failed; otherwise this
        // is a retained instance, and only the saved checks are applied again.
        if (mAdapter.isEmpty()) {
            load();
        } else {
            setCheckedRoutes();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In automatic mode taps do nothing, so the set checked from bookmarks cannot be edited by
        // hand.
        if (!mAutoSubscriptionMode.isChecked()) {
            mAdapter.toggleCheckedItem(position);
        }
    }

    @Override
    public void onStop() {
        // Saved on every stop, so leaving the screen in any way keeps the current choice.
        saveCheckedRoutes();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_traffics_notifications, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem checkAllItem = menu.findItem(R.id.menuCheckAll);
        final MenuItem uncheckAllItem = menu.findItem(R.id.menuUncheckAll);
        final MenuItem checkRouteWithFavoris = menu.findItem(R.id.menuCheckRoutesWithFavorites);

        // All three bulk actions are disabled while automatic mode is on, matching the ignored
        // taps in onListItemClick.
        final boolean isSwitchEnabled = mAutoSubscriptionMode.isChecked();
        checkAllItem.setEnabled(!isSwitchEnabled);
        uncheckAllItem.setEnabled(!isSwitchEnabled);
        checkRouteWithFavoris.setEnabled(!isSwitchEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menuCheckAll) {
            mAdapter.checkAll();
            return true;
        } else if (item.getItemId() == R.id.menuUncheckAll) {
            mAdapter.uncheckAll();
            return true;
        } else if (item.getItemId() == R.id.menuCheckRoutesWithFavorites) {
            checkRouteWithFavorites();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        mDisposables.dispose();
        // Closes the adapter's cursor, since swapCursor returns it without closing it.
        final Cursor cursor = mAdapter.swapCursor(null);
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    private void load() {
        mRoutesDatabaseGateway.getRoutes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<Cursor>() {
                    @Override
                    public void onSuccess(Cursor cursor) {
                        // Unlike the error path, a cursor that arrives after disposal is closed
                        // here so it is not leaked.
                        if (isDisposed()) {
                            cursor.close();
                            return;
                        }
                        final Cursor previous = mAdapter.swapCursor(cursor);
                        if (previous != null) {
                            previous.close();
                        }
                        setListShownNoAnimation(true);
                        // Checks are applied only once the cursor is in place, so the saved codes
                        // can be matched to loaded rows.
                        setCheckedRoutes();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        if (isDisposed()) {
                            return;
                        }
                        final Cursor cursor = mAdapter.swapCursor(null);
                        if (cursor != null) {
                            cursor.close();
                        }
                        setListShownNoAnimation(true);
                    }
                });
    }

    private void setCheckedRoutes() {
        final Set<String> checkedRoutes = loadCheckedRoutes();
        // A null set means no choice has been saved yet, so the routes of bookmarked stops are
        // used; a saved empty set leaves every route unchecked.
        if (checkedRoutes == null) {
            checkRouteWithFavorites();
        } else {
            mAdapter.setCheckedRouteCodes(checkedRoutes);
        }
    }

    private void saveCheckedRoutes() {
        // Before the routes load the adapter is empty; saving then would overwrite the saved picks.
        if (mAdapter.isEmpty()) {
            return;
        }
        final Set<String> checkedRoutes = mAdapter.getCheckedRouteCodes();
        PrefUtils.setTrafficNotificationsRoutes(getActivity(), checkedRoutes);
    }

    private Set<String> loadCheckedRoutes() {
        return PrefUtils.getTrafficNotificationsRoutes(getActivity());
    }

    private void checkRouteWithFavorites() {
        // A new gateway is made on each call; the result arrives later and replaces the adapter's
        // whole checked set.
        final StopBookmarksDatabaseGateway bookmarksDatabaseGateway = new StopBookmarksDatabaseGateway();
        bookmarksDatabaseGateway.getBookmarksRouteCodes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<Set<String>>() {
                    @Override
                    public void onSuccess(Set<String> bookmarkRouteCodes) {
                        mAdapter.setCheckedRouteCodes(bookmarkRouteCodes);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_traffic_notifications, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout gives the switch the platform id android.R.id.checkbox.
        mAutoSubscriptionMode = (SwitchCompat) view.findViewById(android.R.id.checkbox);
        // Binding before the listener is attached keeps setChecked from firing it, which would
        // write the preference again and start another bookmark query.
        bindAutoSubscription();

        mAutoSubscriptionMode.setOnCheckedChangeListener((v, isChecked) -> {
            // The mode is stored at once, not in onStop, whatever the adapter holds.
            PrefUtils.setTrafficAutoSubscriptionEnabled(getActivity(), isChecked);
            mAdapter.setEnabled(!isChecked);
            if (isChecked) {
                checkRouteWithFavorites();
            }
        });
    }

    private void bindAutoSubscription() {
        final boolean isEnabled = PrefUtils.isTrafficAutoSubscriptionEnabled(getActivity());
        // The adapter is enabled exactly when automatic mode is off.
        mAdapter.setEnabled(!isEnabled);
        mAutoSubscriptionMode.setChecked(isEnabled);
    }

}
