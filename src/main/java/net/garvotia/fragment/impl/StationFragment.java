/*
 * Shows the stops of one equipment. The stops are read from the database and shown in a
 * RecyclerView, grouped into StopClusters that are also passed to the host activity through
 * Callback. Once the stops are bound, the next scheduled departure of each stop is loaded, plus
 * realtime schedules from the cloud when the setting is on. A broadcast receiver for clock ticks
 * and time changes runs those two schedule loads again. All loads share mLoaderCount to drive one
 * progress view, and mDisposables so they can be cancelled when the view is destroyed.
 */
package net.garvotia.fragment.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.garvotia.R;
import net.garvotia.activity.StopActivity;
import net.garvotia.adapter.StopUiRecyclerAdapter;
import net.garvotia.data.gateway.cloud.SchedulesCloudGateway;
import net.garvotia.data.gateway.database.SchedulesDatabaseGateway;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.RealtimeSchedule;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.data.model.StopCluster;
import net.garvotia.fragment.MapViewBaseFragment;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.ErrorUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.DividerItemDecoration;

/**
 * Fragment pour afficher les informations sur une zone.
 */
public class StationFragment extends MapViewBaseFragment {

    private static final String TAG = LogUtil.makeLogTag(StationFragment.class);
    private static final String ARGS_EQUIPMENT = "StationFragment.EQUIPMENT";

    private Equipment mEquipment;

    // View
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private View mProgressView;
    private TextView mHeaderTitle;
    /**
     * Read once from the default shared preferences in onCreate; a change to the setting is only
     * picked up by a new instance of the fragment.
     */
    private boolean mUseRealtimeSchedules;

    /**
     * Built from mStops in addStopClusterToMap; findCluster needs it, so cluster clicks only work
     * after the stops have been bound.
     */
    private List<StopCluster> mStopClusters;
    private List<Stop> mStops;
    private StopUiRecyclerAdapter mAdapter;
    private IntentFilter mIntentFilter;

    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Number of loads still running; setLoading adds one when a load starts and removes one when
     * it ends, and the progress view follows it.
     */
    private final AtomicInteger mLoaderCount = new AtomicInteger();

    /**
     * Fires on ACTION_TIME_TICK, sent every minute, and on time or time zone changes, so the next
     * departures stay current.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Nothing to refresh until bindStops has received at least one stop.
            if (mStops == null || mStops.isEmpty()) return;

            loadSchedules(mStops);
            if (mUseRealtimeSchedules) {
                loadRealtimeSchedules();
            }
        }
    };

    private final StopUiRecyclerAdapter.OnItemClickListener mOnItemClickListener = new StopUiRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            final Stop stop = mAdapter.getItem(position);
            final Intent intent = StopActivity.create(requireContext(), stop);
            startActivity(intent);
        }

        @Override
        public void onClusterClick(View view, int position) {
            // A tap on the cluster part of a row looks up the cluster that holds this stop and
            // asks the host to focus it; a stop in no cluster is ignored.
            final Stop stop = mAdapter.getItem(position);
            final StopCluster cluster = findCluster(stop);
            if (cluster == null) return;

            focusCluster(cluster);
        }

    };

    private StopCluster findCluster(Stop stop) {
        // Linear search over the clusters, returning the first one whose stops contain the given
        // stop, or null when none does.
        for (final StopCluster cluster : mStopClusters) {
            if (cluster.getStops().contains(stop)) {
                return cluster;
            }
        }
        return null;
    }

    public static StationFragment create(final Equipment equipment) {
        final Bundle args = new Bundle();
        args.putParcelable(ARGS_EQUIPMENT, equipment);
        final StationFragment stationFragment = new StationFragment();
        stationFragment.setArguments(args);
        return stationFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mEquipment = args.getParcelable(ARGS_EQUIPMENT);
        // The adapter is created here, before any view exists, so onViewCreated can attach it and
        // the loads can fill it.
        mAdapter = new StopUiRecyclerAdapter(requireContext());
        mAdapter.setOnItemClickListener(mOnItemClickListener);

        // Register intents
        mIntentFilter = new IntentFilter();
        // Clock updates plus manual time and time zone changes, each of which can change which
        // departure comes next.
        mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        // Check realtime settings
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        mUseRealtimeSchedules = sharedPrefs.getBoolean(getString(R.string.settings_schedules_realtime), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireContext().registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        requireContext().unregisterReceiver(mIntentReceiver);
        super.onStop();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressView = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        // The empty text names today, lower-cased in the device locale.
        mEmptyView.setText(getString(R.string.ui_stop_empty, getString(R.string.ui_datetime_today).toLowerCase(Locale.getDefault())));

        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext()));
        mRecyclerView.setAdapter(mAdapter);

        mHeaderTitle = view.findViewById(R.id.header);
        mHeaderTitle.setText(mEquipment.getName());

        // Starts the chain that loads stops, then schedules and realtime data.
        loadStops();
    }

    @Override
    public void onDestroyView() {
        mDisposables.clear();
        // Loads cancelled by clear never call setLoading(false), so the counter is reset to zero
        // here to match.
        mLoaderCount.set(0);
        super.onDestroyView();
    }

    /**
     * Notifie l'activité du clic sur un groupe de stops.
     *
     * @param cluster groupe de stops
     */
    private void focusCluster(final StopCluster cluster) {
        final FragmentActivity activity = getActivity();
        // The host is only told when it implements Callback; any other activity ignores cluster
        // taps.
        if (activity instanceof StationFragment.Callback) {
            ((StationFragment.Callback) activity).onClusterTap(cluster);
        }
    }

    /**
     * Charge les arrêts de l'équipement depuis la base.
     */
    private void loadStops() {
        // Counts the stop query as one running load until bindStops or onError removes it.
        setLoading(true);

        final StopsDatabaseGateway stopsGateway = new StopsDatabaseGateway();
        stopsGateway
                .getStopsByEquipment(mEquipment.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<List<Stop>>() {
                    @Override
                    public void onSuccess(final List<Stop> stops) {
                        if (isDisposed()) return;
                        // bindStops ends the stop load and starts the schedule loads.
                        bindStops(stops);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        if (isDisposed()) return;
                        Log.e(TAG, e.getMessage(), e);
                        // On failure the progress count drops and the empty text is shown instead
                        // of the list.
                        setLoading(false);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Affiches les stops dans la liste déroulante.
     *
     * @param stops Liste des stops.
     */
    private void bindStops(final List<Stop> stops) {
        // mStops is kept so the broadcast receiver can reload schedules for the same stops.
        mStops = stops;
        mAdapter.setStops(stops);
        addStopClusterToMap(stops);

        // Example: the stop load gives the count 1 and this call brings it to 0; loadSchedules
        // then raises it to 1 and realtime to 2, and each load lowers it by one when it ends.
        setLoading(false);
        if (stops.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);

            loadSchedules(stops);
            if (mUseRealtimeSchedules) {
                loadRealtimeSchedules();
            }
        }
    }

    /**
     * Ajoute les stops sur la carte.
     *
     * @param equipmentStops Liste des stops.
     */
    private void addStopClusterToMap(final List<Stop> equipmentStops) {
        // The clusters are computed before the schedule loads start, so the adapter and the host
        // have them first.
        mStopClusters = StopCluster.cluster(equipmentStops);
        mAdapter.setStopClusters(mStopClusters);

        final FragmentActivity activity = getActivity();
        if (activity instanceof StationFragment.Callback) {
            ((StationFragment.Callback) activity).onClustersReady(mStopClusters);
        }
    }

    /**
     * Charge les horaires de la base en mode asynchrone.
     *
     * @param stops Liste des stops.
     */
    private void loadSchedules(final List<Stop> stops) {
        final SchedulesDatabaseGateway gateway = new SchedulesDatabaseGateway();
        // One instant is taken for every stop, so all next departures are measured from the same
        // time.
        final Date date = new Date();

        setLoading(true);
        // Each stop turns into at most one Schedule; stops with no upcoming departure emit
        // nothing.
        Observable.fromIterable(stops)
                .subscribeOn(Schedulers.io())
                .flatMapMaybe(getNextSchedule(gateway, date))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableObserver<Schedule>() {
                    @Override
                    public void onNext(final Schedule schedule) {
                        if (isDisposed()) return;
                        mAdapter.addSchedule(schedule);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        // An error here is logged and reported to Crashlytics but shows nothing to
                        // the user.
                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete() {
                        if (isDisposed()) return;
                        // The list is refreshed once, after the schedules of every stop have been
                        // added.
                        mAdapter.notifyDataSetChanged();
                        setLoading(false);
                    }
                });
    }

    /**
     * Permet de récupérer l'horaire suivant dans la base.
     */
    private Function<Stop, Maybe<Schedule>> getNextSchedule(final SchedulesDatabaseGateway gateway, final Date date) {
        // Asks the gateway for one departure after the date for the stop's route, direction and
        // stop; an empty result becomes an empty Maybe instead of an error.
        return (stop) -> gateway.getNextSchedules(date, stop.getRouteId(), stop.getDirectionCode(),
                stop.getStopId(), 1)
                .filter(schedules -> !schedules.isEmpty())
                .map(schedules -> schedules.get(0));
    }

    /**
     * Charge les horaires temps réel depuis le cloud.
     */
    private void loadRealtimeSchedules() {
        final SchedulesCloudGateway schedulesCloudGateway = new SchedulesCloudGateway();

        setLoading(true);
        // One cloud request for the whole equipment, not one per stop.
        schedulesCloudGateway.getRealTime(requireContext(), mEquipment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<List<RealtimeSchedule>>() {
                    @Override
                    public void onSuccess(final List<RealtimeSchedule> realtimeSchedules) {
                        if (isDisposed()) return;
                        if (mAdapter != null) {
                            mAdapter.setRealtimeSchedules(realtimeSchedules);
                        }
                        setLoading(false);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);

                        if (isDisposed()) return;
                        if (mAdapter != null) {
                            // On error the adapter's realtime schedules are set to null, then the
                            // error message is shown in a Snackbar over the list.
                            mAdapter.setRealtimeSchedules(null);
                        }
                        setLoading(false);

                        final CharSequence errorMessage = ErrorUtils.getRealtimeErrorMessage(requireContext(), e);
                        Snackbar.make(mRecyclerView, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void setLoading(final boolean loading) {
        // The new count is read in the same atomic step that changes it.
        final int i = loading ? mLoaderCount.incrementAndGet() : mLoaderCount.decrementAndGet();
        // The progress view is hidden when the count falls to zero while it is still shown;
        // otherwise it is made visible if it is not already.
        if (i == 0 && mProgressView.getVisibility() != View.GONE) {
            mProgressView.setVisibility(View.GONE);
        } else if (mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity implements this to get the clusters once they are computed and to be told
     * which cluster the user tapped.
     */
    public interface Callback {
        void onClustersReady(List<StopCluster> clusters);

        void onClusterTap(StopCluster cluster);
    }
}
