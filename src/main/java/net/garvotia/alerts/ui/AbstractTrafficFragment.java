/*
 * Shows traffic alerts from an AlertsRepository in a list and keeps that list current. The
 * repository's stored alerts are loaded on resume, when the repository reports an update, and
 * after a swipe-to-refresh network fetch succeeds. Results go to the adapter through doOnResults.
 * Failures go through doOnError, which shows an error empty state when the list is empty and a
 * long snackbar with a refresh action otherwise. The snackbar is kept in a field so focus changes
 * can show or dismiss it, and tapping an item shares its text through a chooser.
 */
package net.garvotia.alerts.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import kotlin.Unit;

import java.text.DateFormat;
import java.util.List;

import net.garvotia.R;
import net.garvotia.alerts.data.AlertsRepository;
import net.garvotia.alerts.data.model.Alert;
import net.garvotia.alerts.domain.AlertFormatter;
import net.garvotia.core.domain.CoroutineHelperKt;
import net.garvotia.core.domain.ErrorUtils;
import net.garvotia.core.domain.FirebaseEvents;
import net.garvotia.core.ui.Focusable;
import net.garvotia.core.ui.StickyListFragment;

/**
 * Base fragment handling the information about traffic.
 */
public abstract class AbstractTrafficFragment extends StickyListFragment implements SwipeRefreshLayout.OnRefreshListener, AlertsRepository.Listener, Focusable {

    /**
     * Created in onActivityCreated; setIsLoading and doOnError both call isEmpty on it, so they
     * rely on it being set.
     */
    private TrafficsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AlertsRepository mTrafficsRepository;
    /**
     * The error snackbar currently held, or null; its dismiss callback resets it to null.
     */
    private Snackbar mErrorSnackBar;
    /**
     * Last value given to setIsLoading, reapplied to the swipe layout whenever a new view is
     * created.
     */
    private boolean mIsLoading;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across activity recreation, so the repository and its listener
        // registration below belong to the fragment instance rather than to one activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mTrafficsRepository = new AlertsRepository();
        // Registration is what routes repository changes to onAlertUpdated, which reloads the
        // list.
        mTrafficsRepository.register(this);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getAdapter is the hook subclasses override to supply a different TrafficsAdapter.
        mAdapter = getAdapter(getContext());

        setListAdapter(mAdapter);
        // The list stays hidden until doOnResults or the empty-adapter branch of doOnError calls
        // setListShown(true).
        setListShown(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_traffic_live, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.acapulco, R.color.acapulco_dark);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Restores the refresh indicator from mIsLoading when the view is recreated.
        mSwipeRefreshLayout.setRefreshing(mIsLoading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-reads the repository's stored alerts; it does not hit the network.
        load();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_traffic, menu);
    }

    @Override
    public void onDestroyView() {
        if (mErrorSnackBar != null) {
            mErrorSnackBar.dismiss();
        }
        // Undoes the registration made in onCreate.
        mTrafficsRepository.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // A swipe fetches from the network; on success loadRemote calls load, which then clears
        // the loading state.
        loadRemote();
    }

    @Override
    public void onFocus() {
        // Shows the snackbar still held, if any; onBlur below hides it when the fragment loses
        // focus.
        if (mErrorSnackBar != null) {
            mErrorSnackBar.show();
        }
    }

    @Override
    public void onBlur() {
        if (mErrorSnackBar != null) {
            mErrorSnackBar.dismiss();
        }
    }

    /**
     * Generate the adapter for the list.
     *
     * @param context
     *            Application context to use.
     * @return A new instance of {@link TrafficsAdapter}
     */
    protected TrafficsAdapter getAdapter(final Context context) {
        return new TrafficsAdapter(context);
    }

    /**
     * Returns the {@link AlertsRepository} for the traffic.
     *
     * @return Instance of {@link AlertsRepository}
     */
    protected AlertsRepository getAlertsRepository() {
        return mTrafficsRepository;
    }

    /**
     * Load the traffic
     */
    protected List<Alert> get() {
        // Runs as the background block of load and returns whatever the repository currently
        // holds.
        return mTrafficsRepository.getAll();
    }

    /**
     * Load the traffic from local source.
     */
    protected void load() {
        // Runs on the view's lifecycle, so a result delivered after the view was torn down never
        // reaches the adapter or the views.
        CoroutineHelperKt.execute(getViewLifecycleOwner(), continuation -> get(),
            (List<Alert> traffic) -> {
                // Items are set before the loading flag is cleared, because setIsLoading decides
                // the indicator from whether the adapter is empty.
                doOnResults(traffic);
                setIsLoading(false);
                return Unit.INSTANCE;
            },
            (Throwable e) -> {
                doOnError(e);
                setIsLoading(false);
                return Unit.INSTANCE;
            }, null);
    }

    /**
     * Load the traffic from network source.
     */
    protected void loadRemote() {
        // fetchAll receives the coroutine continuation; success does not touch the list directly
        // but reloads it through load.
        CoroutineHelperKt.execute(getViewLifecycleOwner(), continuation -> mTrafficsRepository.fetchAll(continuation),
            (Unit result) -> {
                load();
                return Unit.INSTANCE;
            },
            (Throwable e) -> {
                // On a failed fetch the current list stays in place and only the error is
                // reported.
                doOnError(e);
                setIsLoading(false);
                return Unit.INSTANCE;
            }, null);
    }

    @Override
    public void onAlertUpdated() {
        // Any repository change triggers a fresh local read.
        load();
    }

    protected void setIsLoading(final boolean isLoading) {
        mIsLoading = isLoading;
        // The swipe indicator only spins when the list has items; for example, with an empty
        // adapter and isLoading true it stays off.
        mSwipeRefreshLayout.setRefreshing(!mAdapter.isEmpty() && isLoading);
    }

    /**
     * Executes actions on the loaded traffic
     *
     * @param traffics
     *            Traffic list to use.
     */
    protected void doOnResults(final List<Alert> traffics) {
        mAdapter.setItems(traffics);
        // The empty drawable and text only appear when the delivered list has no items.
        setEmptyDrawable(R.drawable.ic_empty_fine);
        setEmptyText(getString(R.string.ui_route_traffic_empty));
        setListShown(true);
    }

    /**
     * Executes actions on loading error
     *
     * @param error
     *            Error that occurred.
     */
    protected void doOnError(final Throwable error) {
        // Maps the throwable to a string resource id used by both branches below.
        final int stringId = ErrorUtils.INSTANCE.getNetworkErrorMessage(error);
        // With nothing to show, the error replaces the empty state; with items shown, they stay
        // visible and a snackbar reports the error instead.
        if (mAdapter.isEmpty()) {
            setEmptyDrawable(R.drawable.ic_empty_error);
            setEmptyText(getString(stringId));
            setListShown(true);
        } else if (getView() != null) {
            if (mErrorSnackBar != null) {
                // Dismisses the earlier snackbar so only one is held at a time.
                mErrorSnackBar.dismiss();
            }
            mErrorSnackBar = Snackbar.make(getView(), stringId, Snackbar.LENGTH_LONG)
                    .setAction(R.string.ui_refresh, v -> onRefresh())
                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(final Snackbar transientBottomBar, final int event) {
                            // Clearing the field keeps onFocus from re-showing a snackbar that was
                            // already dismissed.
                            mErrorSnackBar = null;
                        }
                    });
            mErrorSnackBar.show();
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter's items are Alerts, so the cast matches what the list holds.
        final Alert traffic = (Alert) l.getItemAtPosition(position);
        shareLiveNews(traffic);
    }

    private void shareLiveNews(final Alert traffic) {
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // The share text has three lines: the adapter title, the start date (medium date, short
        // time, left out when the alert has none) and the message.
        final String text = new AlertFormatter(requireContext()).formatTitle(traffic, false) + "\n" + (traffic.getDateStart() != null ? dateFormat.format(traffic.getDateStart()) + "\n" : "") + traffic.getMessage();

        // A plain-text ACTION_SEND wrapped in a chooser lets the user pick the receiving app each
        // time.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(sendIntent, getString(R.string.ui_share)));
        // Logged as soon as the chooser opens, whether or not the user completes the share.
        FirebaseEvents.INSTANCE.logAlertShare(traffic);
    }
}
