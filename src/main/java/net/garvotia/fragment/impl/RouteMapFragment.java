/*
 * Shows one direction of a transit route on a Google map and loops a coloured dot along each trip.
 * When a direction is set and the map is ready, a loader builds trip paths on a computation
 * thread. They are drawn as bordered polylines and the camera is fitted around them. Then the
 * direction's stops are read on an IO thread and handed to a marker wrapper. Its markers-added
 * callback creates one MarkerAnimator per stored path, and lifecycle and focus callbacks start,
 * pause, resume or remove those dots. A fused location client keeps the last known user position
 * for centerToLocation.
 */
package net.garvotia.fragment.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.StopActivity;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Direction;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Stop;
import net.garvotia.data.model.TripPath;
import net.garvotia.data.model.TripStop;
import net.garvotia.fragment.Focusable;
import net.garvotia.loader.RoutePolylinesLoader;
import net.garvotia.map.task.AddStops;
import net.garvotia.map.wrapper.RouteStopsMapWrapper;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.MapUtils;
import net.garvotia.utils.PermissionUtils;

/**
 * The instance registers itself as the map click and marker click listener and as the location
 * client's connection callback.
 */
public class RouteMapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, Focusable {

    private static final String TAG = LogUtil.makeLogTag(RouteMapFragment.class);

    private static final String EXTRA_ROUTE = "RouteMapFragment.EXTRA_ROUTE";
    private static final String EXTRA_DIRECTION = "RouteMapFragment.EXTRA_DIRECTION";
    private static final String EXTRA_DATE = "RouteMapFragment.EXTRA_DATE";

    /**
     * Null until the getMapAsync callback runs, so every method that touches the map checks it
     * first.
     */
    private GoogleMap mGoogleMap;
    private FusedLocationProviderApi mFusedLocationProviderApi;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by onFocus and onBlur; animators are started only while it is true.
     */
    private boolean mHasFocus;
    /**
     * Stays null until the client connects with location permission and a last fix exists;
     * centerToLocation does nothing until then.
     */
    private LatLng mLastUserPosition;
    private Route mRoute;
    private Direction mDirection;
    private Date mDate;

    private RoutePolylinesLoader mRoutePolylinesLoader;
    private StopsDatabaseGateway mStopsDatabaseGateway;
    private RouteStopsMapWrapper mRouteStopsMapWrapper;
    /**
     * Callback handed to the wrapper. It builds one animator per entry of mPaths, so the paths
     * must already be bound; loadPolylines does this by calling bindPolylines before loadStops.
     */
    private final AddStops.OnMarkersAdded mOnMarkersAdded = new AddStops.OnMarkersAdded() {
        @Override
        public void onMarkersAdded() {
            // A null wrapper means the map is not ready yet.
            if (mRouteStopsMapWrapper == null)
                return;

            for (MarkerAnimator markerAnimator : mMarkerAnimators) {
                markerAnimator.stop();
            }

            for (TripPath tripPath : mPaths) {
                MarkerAnimator animator = new MarkerAnimator(tripPath.stops, mRoute.getDarkColor());
                mMarkerAnimators.add(animator);
                // While unfocused the new animators wait; onFocus or onStart starts them later.
                if (mHasFocus) {
                    animator.start(requireContext(), mGoogleMap);
                }
            }
        }
    };

    private final List<TripPath> mPaths = new ArrayList<>();
    /**
     * One animator per trip path. The list is emptied on each successful stops load and refilled
     * by the markers-added callback.
     */
    private List<MarkerAnimator> mMarkerAnimators = new ArrayList<>();

    /**
     * Holds both load subscriptions so onDestroyView can drop them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public RouteMapFragment() {
        super();
    }

    /**
     * A null date is stored as the current time, so onCreate always rebuilds a non-null Date.
     */
    public static Bundle createArgs(Route route, Direction direction, Date date) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ROUTE, route);
        args.putParcelable(EXTRA_DIRECTION, direction);
        args.putLong(EXTRA_DATE, (date == null ? System.currentTimeMillis() : date.getTime()));

        return args;
    }

    public static RouteMapFragment create(Route route, Direction direction, Date date) {
        final RouteMapFragment routeMapFragment = new RouteMapFragment();
        routeMapFragment.setArguments(createArgs(route, direction, date));

        return routeMapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // Expects arguments built by createArgs; without them getArguments returns null and this
        // line throws.
        mRoute = extras.getParcelable(EXTRA_ROUTE);
        mDirection = extras.getParcelable(EXTRA_DIRECTION);
        mDate = new Date(extras.getLong(EXTRA_DATE));

        mRoutePolylinesLoader = new RoutePolylinesLoader();
        mStopsDatabaseGateway = new StopsDatabaseGateway();

        // Connected in onStart and disconnected in onStop; onConnected reads the last location.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        mFusedLocationProviderApi = LocationServices.FusedLocationApi;

        // The map arrives asynchronously. Nothing is drawn here: polylines load only when
        // setDirection is called.
        getMapAsync(googleMap -> {
            // The fragment may have been detached before the map became ready.
            if (getActivity() == null) {
                return;
            }
            mGoogleMap = googleMap;

            final UiSettings uiSettings = mGoogleMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMapToolbarEnabled(false);

            mGoogleMap.setOnMarkerClickListener(RouteMapFragment.this);
            mGoogleMap.setOnMapClickListener(this);

            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.fabBehindView_paddingBottom_map);
            // The bottom padding shifts map controls and camera centring above the bottom of the
            // view.
            mGoogleMap.setPadding(0, 0, 0, paddingBottom);

            // Created only once the map exists; until then the click handlers and the
            // markers-added callback return early.
            mRouteStopsMapWrapper = new RouteStopsMapWrapper(getActivity(), mGoogleMap, mRoute, mOnMarkersAdded);

            // Enabling the my-location layer without the permission throws a SecurityException, so
            // it is guarded.
            if (PermissionUtils.checkLocationPermission(getActivity())) {
                googleMap.setMyLocationEnabled(true);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        // onStop removed the dots and dropped the animator sets; start re-adds the marker and
        // rebuilds the set.
        if (mHasFocus) {
            for (MarkerAnimator markerAnimator : mMarkerAnimators) {
                markerAnimator.start(requireContext(), mGoogleMap);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Animators that onStop stopped have no set, so resume does nothing for them.
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            markerAnimator.resume();
        }
    }

    @Override
    public void onPause() {
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            markerAnimator.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Removes every dot and cancels its loop; onStart re-creates them if the fragment is
        // focused.
        mGoogleApiClient.disconnect();
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            markerAnimator.stop();
        }
        super.onStop();
    }

    @Override
    public void onFocus() {
        mHasFocus = true;
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            // start re-adds a marker and builds a set only when they are missing, so it also works
            // after a stop.
            markerAnimator.start(requireContext(), mGoogleMap);
        }
    }

    @Override
    public void onBlur() {
        mHasFocus = false;
        // Pausing keeps each dot where it is, unlike onStop, which removes it.
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            markerAnimator.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes stop markers and disposes of in-flight loads, so their results are not applied
        // to a destroyed view.
        if (mRouteStopsMapWrapper != null) {
            mRouteStopsMapWrapper.removeMarkers();
        }
        mDisposables.clear();
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.android.gms.maps.GoogleMap.OnMarkerClickListener#onMarkerClick(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false leaves the map's default marker handling; returning true consumes the
        // click.
        if (mRouteStopsMapWrapper == null) {
            return false;
        }

        final Stop stop = mRouteStopsMapWrapper.getItemByMarker(marker);
        if (stop == null) {
            return false;
        }

        // A stop the wrapper reports as detailed opens its screen; any other stop is only
        // selected.
        if (mRouteStopsMapWrapper.isDetailed(stop.getStopId())) {
            openStop(stop);
        } else {
            mRouteStopsMapWrapper.select(stop);
        }

        return true;
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        if (mRouteStopsMapWrapper == null) {
            return;
        }

        // A tap on empty map clears the current stop selection.
        mRouteStopsMapWrapper.unselect();
    }

    /**
     * Ouvre l'écran de détail d'un arrêt.
     *
     * @param stop Description d'un arrêt.
     */
    private void openStop(final Stop stop) {
        // Opening a stop needs all three values. The date is null only after setDate(null).
        if (mRoute == null || mDirection == null || mDate == null) {
            return;
        }

        final Context context = getActivity();
        final Intent intent = StopActivity.create(context, stop, mDirection, mDate);

        startActivity(intent);
    }

    /**
     * Modifie la direction.
     *
     * @param direction La description d'une direction.
     */
    public void setDirection(final Direction direction) {
        // The only entry point that loads map content. Null clears the map, and any other value
        // reloads polylines and then stops.
        mDirection = direction;
        if (direction == null) {
            clear();
        } else {
            loadPolylines();
        }
    }

    /**
     * Modifie la date.
     *
     * @param date La date des horraires.
     */
    public void setDate(final Date date) {
        // Stored only for openStop; the map is neither cleared nor reloaded.
        mDate = date;
    }

    private void loadPolylines() {
        // Called before the map is ready, this loads nothing. The direction stays stored.
        if (mGoogleMap == null) {
            return;
        }

        // Paths are built on a computation thread and delivered on the main thread; doOnSubscribe
        // registers the subscription for disposal.
        mRoutePolylinesLoader
                .buildPolylines(mRoute, mDirection)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .doOnSubscribe(mDisposables::add)
                .subscribe(
                        new DisposableSingleObserver<List<TripPath>>() {
                            @Override
                            public void onSuccess(List<TripPath> tripPaths) {
                                if (isDisposed()) {
                                    return;
                                }
                                // Binding first fills mPaths, which the markers-added callback
                                // needs after loadStops.
                                bindPolylines(tripPaths);
                                loadStops();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        });
    }

    private void bindPolylines(final List<TripPath> tripPaths) {
        if (mGoogleMap == null) {
            return;
        }

        // Removes every polyline and marker on the map before the new paths are drawn.
        mGoogleMap.clear();

        mPaths.clear();
        mPaths.addAll(tripPaths);

        // The camera is left unmoved on an empty list, because building bounds with no included
        // points throws.
        if (tripPaths.isEmpty()) {
            return;
        }

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (TripPath path : tripPaths) {
            // Each trip gets two polylines: the border options first, then the path itself.
            mGoogleMap.addPolyline(path.pathBorderOptions);
            mGoogleMap.addPolyline(path.pathOptions);

            for (LatLng latLng : path.pathOptions.getPoints()) {
                boundsBuilder.include(latLng);
            }
        }

        // The bounds cover only the points of the main path options.
        moveCamera(boundsBuilder.build());
    }

    private void loadStops() {
        if (mDirection == null) {
            return;
        }

        // Removes the current dots before the new stops arrive.
        for (MarkerAnimator markerAnimator : mMarkerAnimators) {
            if (markerAnimator != null) {
                markerAnimator.stop();
            }
        }

        mStopsDatabaseGateway.getStops(mDirection.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(
                        new DisposableSingleObserver<List<Stop>>() {
                            @Override
                            public void onSuccess(List<Stop> stops) {
                                if (isDisposed()) {
                                    return;
                                }
                                // Empties the animator list so the markers-added callback rebuilds
                                // it from the new paths.
                                mMarkerAnimators.clear();
                                if (mRouteStopsMapWrapper != null) {
                                    mRouteStopsMapWrapper.removeMarkers();
                                    mRouteStopsMapWrapper.addItems(stops);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        });
    }

    private void clear() {
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
    }

    /**
     * Ajuste la caméra pour que les points contenus dans la limite soient affichés.
     *
     * @param bounds Limites.
     */
    private void moveCamera(LatLngBounds bounds) {
        if (mGoogleMap != null) {
            // 50 is the padding in pixels around the bounds. Before the map has a layout size this
            // call can throw, which the catch logs.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);

            try {
                mGoogleMap.moveCamera(cameraUpdate);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "moveCamera : map is null");
        }

    }

    /**
     * Anime la caméra à une position donnée.
     *
     * @param latLng Coordonnées.
     */
    private void animateCamera(LatLng latLng) {
        if (mGoogleMap != null) {
            // Zoom 15, tilt 0 and bearing 0 at the given point.
            CameraPosition cameraPosition = new CameraPosition(latLng, 15, 0, 0);

            try {
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "animateCamera : map is null");
        }
    }

    public void centerToLocation() {
        if (mLastUserPosition != null) {
            animateCamera(mLastUserPosition);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reading the location needs both the permission and a connected client.
        if (!PermissionUtils.checkLocationPermission(getActivity()) || !mGoogleApiClient.isConnected()) {
            // LocationServices API methods require GoogleApiClient.connect().
            return;
        }

        Location mLastLocation = mFusedLocationProviderApi.getLastLocation(mGoogleApiClient);
        // There is no last fix when the provider has no known location; the previous position is
        // kept.
        if (mLastLocation == null) {
            return;
        }

        mLastUserPosition = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Maps an animation fraction to the point at that fraction of the path's length and ignores
     * start and end values. For example, a path of length 0.02 at fraction 0.5 returns the point
     * 0.01 along it.
     */
    private static class LatLngPathEvaluator implements TypeEvaluator<LatLng> {
        private final PathMeasure mPathMeasure;
        private final float mLength;

        /**
         * Output buffers reused by each evaluate call to avoid allocating per frame.
         */
        private final float[] pos = new float[2];
        private final float[] tan = new float[2];

        LatLngPathEvaluator(PathMeasure pathMeasure) {
            this.mPathMeasure = pathMeasure;
            this.mLength = mPathMeasure.getLength();
        }

        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            mPathMeasure.getPosTan(fraction * mLength, pos, tan);
            // The constructor builds paths with latitude as x and longitude as y, so pos[0] and
            // pos[1] map back in that order.
            return new LatLng(pos[0], pos[1]);
        }
    }

    /**
     * Loops one direction dot over a trip's stops: fade in, travel from the first to the last
     * stop, fade out, then repeat until cancelled.
     */
    private static class MarkerAnimator {
        private static Interpolator sPositionInterpolator = new AccelerateDecelerateInterpolator();
        private static Interpolator sAlphaInterpolator = new DecelerateInterpolator();

        /**
         * Property.of finds the marker's getter and setter for the named value, so animators can
         * set position and alpha reflectively.
         */
        private static Property<Marker, LatLng> sPositionProperty = Property.of(
                Marker.class, LatLng.class, "position");
        private static Property<Marker, Float> sAlphaProperty = Property.of(Marker.class,
                Float.class, "alpha");
        private AnimatorSet mAnimatorSet;

        private Marker mDirectionMarker;

        private final PathMeasure mPathMeasure;
        private final LatLngPathEvaluator mLatLngPathEvaluator;
        private final LatLng mFirstPosition;
        private final LatLng mLastPosition;

        private int mColor;

        /**
         * tripStops must hold at least one stop, or get(0) throws. With one stop the path has zero
         * length and the dot stays still.
         */
        MarkerAnimator(List<TripStop> tripStops, int color) {
            // Conversion de la liste des arrêts en objet "path"
            Path xyPath = new Path();
            TripStop first = tripStops.get(0);
            TripStop last = tripStops.get(tripStops.size() - 1);
            xyPath.moveTo(first.getLatitude(), first.getLongitude());

            for (int i = 1; i < tripStops.size(); i++) {
                TripStop tripStop = tripStops.get(i);
                xyPath.lineTo(tripStop.getLatitude(), tripStop.getLongitude());
            }

            // The float values match the precision of the float path that the evaluator reads
            // back.
            mFirstPosition = new LatLng(first.getLatitude().floatValue(), first.getLongitude().floatValue());
            mLastPosition = new LatLng(last.getLatitude().floatValue(), last.getLongitude().floatValue());

            mPathMeasure = new PathMeasure(xyPath, false);
            mLatLngPathEvaluator = new LatLngPathEvaluator(mPathMeasure);
            mColor = color;
        }

        public void start(Context context, final GoogleMap googleMap) {
            if (googleMap == null) {
                return;
            }

            // The marker is created lazily and reused until stop removes it. It must exist before
            // the animators are built, because they target it.
            if (mDirectionMarker == null) {
                mDirectionMarker = googleMap.addMarker(new MarkerOptions()
                        .zIndex(1.0f)
                        .anchor(0.5f, 0.5f)
                        .position(mFirstPosition)
                        .icon(MapUtils.createDirectionDot(context, mColor)));
            }

            if (mAnimatorSet == null) {
                mAnimatorSet = new AnimatorSet();

                // One cycle runs 500 ms of fade-in, 5000 ms of travel and 500 ms of fade-out, 6000
                // ms in all.
                mAnimatorSet.playSequentially(createAlphaAnimator(true),
                        createPositionAnimator(),
                        createAlphaAnimator(false)
                );

                mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    // Distinguishes a cancel from a natural end; it is per set, and stop discards
                    // the set after cancelling it.
                    private boolean mCanceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A cancel reports cancel before end, so the flag is already set here.
                        // Otherwise the dot returns to the first stop and the set starts again,
                        // which forms the loop.
                        super.onAnimationEnd(animation);
                        if (mDirectionMarker != null) {
                            mDirectionMarker.setPosition(mFirstPosition);
                        }
                        if (!mCanceled) animation.start();
                    }
                });
            }

            mAnimatorSet.start();
        }

        private Animator createPositionAnimator() {
            ValueAnimator animator = ObjectAnimator
                    .ofObject(mDirectionMarker, sPositionProperty, mLatLngPathEvaluator, mFirstPosition, mLastPosition);
            // Travel takes 5000 ms and is eased in and out, so the dot is slowest near the first
            // and last stops.
            animator.setDuration(5000);
            animator.setInterpolator(sPositionInterpolator);
            return animator;
        }

        private Animator createAlphaAnimator(boolean fadeIn) {
            ValueAnimator animator = (ValueAnimator) ObjectAnimator
                    .ofFloat(mDirectionMarker, sAlphaProperty, (fadeIn ? 0 : 1), (!fadeIn ? 0 : 1));
            animator.setDuration(500);
            animator.setInterpolator(sAlphaInterpolator);
            return animator;
        }

        /**
         * Removing the marker and dropping the set makes the next start rebuild both from scratch.
         */
        public void stop() {
            if (mDirectionMarker != null) {
                mDirectionMarker.remove();
                mDirectionMarker = null;
            }

            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
        }

        private void pause() {
            if (mAnimatorSet == null) {
                return;
            }

            // pause is used from KitKat on; older versions call end instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAnimatorSet.pause();
            } else {
                mAnimatorSet.end();
            }
        }

        private void resume() {
            if (mAnimatorSet == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAnimatorSet.resume();
            } else {
                // On older versions resume calls start, beginning the sequence again.
                mAnimatorSet.start();
            }
        }
    }
}
