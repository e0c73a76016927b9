/*
 * Shows the details of one itinerary taken from the fragment arguments. A header holds the
 * destination and a subtitle with total, walking and waiting durations and inline icons, above a
 * list of the legs without WAIT legs. Once bound, it fetches traffic forecasts on a computation
 * thread and passes the route codes of ongoing disruptions to the leg adapter. Leg taps go to the
 * host activity when it implements Callback. Shortcut and perturbation taps open the stop or
 * route-traffic screen for the leg's route and starting stop.
 */
package net.garvotia.fragment.impl;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.activity.RouteActivity;
import net.garvotia.activity.StopActivity;
import net.garvotia.adapter.LegAdapter;
import net.garvotia.data.model.Itinerary;
import net.garvotia.data.model.Itinerary.Leg;
import net.garvotia.data.model.Itinerary.Place;
import net.garvotia.data.model.Traffic;
import net.garvotia.data.model.TrafficTarget;
import net.garvotia.data.repository.TrafficsRepository;
import net.garvotia.fragment.MapViewBaseFragment;
import net.garvotia.utils.CenterImageSpan;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.DividerItemDecoration;

public class ItineraryFragment extends MapViewBaseFragment {

    private static final String TAG = LogUtil.makeLogTag(ItineraryFragment.class);

    private static final String ARG_ITINERARY = "ItineraryFragment.ITINERARY";

    /**
     * Puts the itinerary in the arguments bundle as a Parcelable, so the framework restores it
     * with the fragment and onCreate reads it back.
     */
    public static ItineraryFragment create(final Itinerary itinerary) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_ITINERARY, itinerary);
        final ItineraryFragment fragment = new ItineraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private final CompositeDisposable mDisposables = new CompositeDisposable();

    private Itinerary mItinerary;
    private RecyclerView mRecyclerView;
    private LegAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set through create; without them getArguments() returns null and this
        // line throws.
        mItinerary = getArguments().getParcelable(ARG_ITINERARY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_itinerary_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext()));

        bindItinerary(view);
    }

    @Override
    public void onDestroyView() {
        // clear rather than dispose keeps the composite usable, so a recreated view can add a new
        // forecast subscription.
        mDisposables.clear();
        super.onDestroyView();
    }

    private void bindItinerary(View view) {
        // HEADER
        final TextView headerTitle = view.findViewById(R.id.headerTitle);
        headerTitle.setText(mItinerary.getDestination());

        final TextView headerSubtitle = view.findViewById(R.id.headerSubtitle);
        // Tinting with the subtitle's own text color makes the icons match the text.
        headerSubtitle.setText(buildSubtitle(mItinerary, headerSubtitle.getCurrentTextColor()));
        // Removes any transformation method, so the spanned subtitle is displayed as built.
        headerSubtitle.setTransformationMethod(null);

        // ROUTES
        final List<Leg> steps = filterWaitLegs(mItinerary.getLegs());
        mAdapter = new LegAdapter(requireContext(), steps, mOnLegClickListener);
        // 0 means no header; the bikes warning appears only when the itinerary has a bike leg.
        mAdapter.setHeaderView(mItinerary.hasBikesLeg() ? R.layout.view_itinerary_bikes_warning : 0);
        mRecyclerView.setAdapter(mAdapter);

        // Runs after setAdapter because onSuccess writes the disturbed routes into mAdapter.
        fetchForecasts();
    }

    private void fetchForecasts() {
        final TrafficsRepository trafficsRepository = new TrafficsRepository();
        trafficsRepository.getForecasts()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<List<Traffic>>() {

                    @Override
                    public void onSuccess(List<Traffic> traffics) {
                        if (isDisposed()) {
                            return;
                        }

                        // The set removes duplicates: two ongoing disruptions on the same route
                        // give one entry. Disruptions that are not ongoing, null target lists and
                        // null targets are skipped.
                        final ArraySet<String> routes = new ArraySet<>();
                        for (final Traffic traffic : traffics) {
                            if (!traffic.isOngoing() || traffic.targets == null) {
                                continue;
                            }
                            for (final TrafficTarget target : traffic.targets) {
                                if (target == null) {
                                    continue;
                                }
                                routes.add(target.routeCode);
                            }
                        }

                        mAdapter.setDisturbedRoutes(routes);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "fetchForecasts " + e.getMessage(), e);
                    }
                });
    }

    private CharSequence buildSubtitle(Itinerary itinerary, int textColor) {
        final String duration = FormatUtils.formatMinutesFromSec(requireContext(), itinerary.getDuration(TimeUnit.SECONDS));
        final String walkDuration = FormatUtils.formatMinutesFromSec(requireContext(), itinerary.getWalkTime());
        final String waitDuration = FormatUtils.formatMinutesFromSec(requireContext(), itinerary.getWaitingTime());

        // mutate gives this drawable its own state, so the tint does not change other users of the
        // same resource; the bounds are needed for the span to draw it.
        Drawable walkIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_planner_walk_16dp).mutate();
        walkIcon.setBounds(0, 0, walkIcon.getIntrinsicWidth(), walkIcon.getIntrinsicHeight());
        DrawableCompat.setTint(walkIcon, textColor);

        Drawable waitIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_planner_wait_16dp).mutate();
        waitIcon.setBounds(0, 0, waitIcon.getIntrinsicWidth(), waitIcon.getIntrinsicHeight());
        DrawableCompat.setTint(waitIcon, textColor);

        // The icon span covers only the first of the two leading spaces, and the second leaves a
        // gap before the duration.
        SpannableString walkStr = new SpannableString("  " + walkDuration);
        walkStr.setSpan(new CenterImageSpan(walkIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString waitStr = new SpannableString("  " + waitDuration);
        waitStr.setSpan(new CenterImageSpan(waitIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder subtitleBuilder = new SpannableStringBuilder(duration);
        // Produces total, then " • ", the walk part, two spaces, "•", a space and the wait part.
        subtitleBuilder.append(" ").append("•").append(" ").append(walkStr).append("  ").append("•").append(" ").append(waitStr);
        return subtitleBuilder;
    }

    /**
     * Keeps the original order and drops only legs whose mode equals "WAIT"; a null mode is kept
     * because equals is called on the literal.
     */
    private List<Leg> filterWaitLegs(final List<Leg> routes) {
        final List<Leg> result = new ArrayList<>(routes.size());
        for (final Leg route : routes) {
            if (!"WAIT".equals(route.getMode())) {
                result.add(route);
            }
        }
        return result;
    }

    private void showRouteTraffic(final Leg step) {
        final Place p = step.getFrom();
        final String rCode = step.getRouteCode();
        final String sCode = p.extractStopCode();
        // Opens the route's traffic for the leg's route and the stop code taken from its starting
        // place.
        final Intent intent = RouteActivity.createForTraffic(requireContext(), rCode, sCode);
        startActivity(intent);
    }

    private void showMoreDetailsDialog(final Leg step) {
        final Place p = step.getFrom();
        final String routeCode = step.getRouteCode();
        final String stopCode = p.extractStopCode();
        // Opens StopActivity for the leg's route, its starting stop and its start time.
        final Intent intent = StopActivity.create(requireContext(), routeCode, stopCode, step.getStartTime());
        startActivity(intent);
    }

    private final LegAdapter.OnLegClickListener mOnLegClickListener = new LegAdapter.OnLegClickListener() {
        @Override
        public void onLegClick(Leg leg) {
            final FragmentActivity activity = getActivity();
            // A host that does not implement Callback, or a null activity after detach, fails the
            // check, so the tap is ignored.
            if (activity instanceof Callback) {
                ((Callback) activity).onLegClick(leg);
            }
        }

        @Override
        public void onShortcutClick(Leg leg) {
            showMoreDetailsDialog(leg);
        }

        @Override
        public void onPerturbationClick(Leg leg) {
            showRouteTraffic(leg);
        }
    };

    /**
     * Implemented by the host activity to receive leg taps.
     */
    public interface Callback {
        void onLegClick(Leg leg);
    }
}
