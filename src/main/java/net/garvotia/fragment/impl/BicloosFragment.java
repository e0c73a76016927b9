/*
 * Shows bike stations on the map through a BiclooMapWrapper fed by a BikesRepository. load fetches
 * every station on the io scheduler, pushes the list into the wrapper and refreshes the markers;
 * on failure it shows an indefinite snackbar with a retry action. Loads start when the activity is
 * created while the fragment has focus, on focus if the repository says its data is stale, and on
 * resume when both hold. While the fragment is resumed, a broadcast receiver for the bikes-ready
 * action refreshes the wrapper from the repository's cache.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.EquipmentActivity;
import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.repository.BikesRepository;
import net.garvotia.fragment.EquipmentMapAdapterFragment;
import net.garvotia.map.wrapper.BiclooMapWrapper;
import net.garvotia.map.wrapper.MapWrapper;
import net.garvotia.utils.AnswerUtils;

public class BicloosFragment extends EquipmentMapAdapterFragment {

    /**
     * Stays null until createMapWrapper runs; every use checks for null first.
     */
    BiclooMapWrapper mBiclooMapWrapper;

    /**
     * At most one snackbar is kept. It is dismissed on blur, at the start of each load, on
     * success, before an error snackbar replaces it, and when the view is destroyed.
     */
    Snackbar mSnackbar;

    /**
     * Holds the subscription of the latest load so that it can be cancelled by a newer load or in
     * onDestroyView.
     */
    private Disposable mDisposable;

    /** Intent receiver pour receptionner la mise a jour des bicloos. */
    private final BroadcastReceiver mIntentReceiverBicloos = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (mBiclooMapWrapper != null) {
                mBiclooMapWrapper.setBicloos(mBikesRepository.getCache());
            }
        }
    };

    private final BikesRepository mBikesRepository;

    public BicloosFragment() {
        super(Equipment.Type.TYPE_BICLOO);
        mBikesRepository = new BikesRepository();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the fragment that has focus loads straight away; others wait for onFocus.
        if (hasFocus()) load();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // Focus alone reloads only stale data, so switching back and forth between tabs does not
        // refetch fresh data.
        if (mBikesRepository.isNotUpToDate()) load();
    }

    @Override
    public void onBlur() {
        super.onBlur();
        if (mSnackbar != null) mSnackbar.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasFocus() && mBikesRepository.isNotUpToDate()) {
            load();
        }
        final IntentFilter intentFilter = new IntentFilter("BikesRepository.ACTION_BIKES_READY");
        // Registered here and unregistered in onPause, so cache updates only reach the map while
        // the fragment is resumed. The two calls must stay paired.
        requireContext().registerReceiver(mIntentReceiverBicloos, intentFilter);
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(mIntentReceiverBicloos);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mSnackbar != null) mSnackbar.dismiss();
        if (mDisposable != null) mDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    protected MapWrapper<Equipment> createMapWrapper(final Activity activity,
                                                     final GoogleMap googleMap) {
        // Keeps its own typed reference and seeds it from the cache, so markers can appear before
        // the first load finishes.
        mBiclooMapWrapper = new BiclooMapWrapper(activity, googleMap);
        mBiclooMapWrapper.setBicloos(mBikesRepository.getCache());
        return mBiclooMapWrapper;
    }

    /**
     * Uses two taps: the first selects (expands) the item, and a second tap on an item that is
     * already detailed opens EquipmentActivity. Returning false for an unknown marker or a missing
     * wrapper leaves the map's default marker handling in place.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        final MapWrapper<Equipment> mapWrapper = getMapWrapper();

        if (mapWrapper == null) {
            return false;
        }
        final Equipment item = mapWrapper.getItemByMarker(marker);
        if (item == null) {
            return false;
        }

        if (mapWrapper.isDetailed(item.getId())) {
            final Intent intent = EquipmentActivity.create(requireActivity(), item);
            requireContext().startActivity(intent);
            AnswerUtils.logMapEquipmentOpen(item);
        } else {
            mapWrapper.select(item);
            AnswerUtils.logMapEquipmentExpand(item);
        }

        return true;
    }

    /** Lance la tache de chargement. */
    final void load() {
        setLoading(true);
        if (mSnackbar != null) mSnackbar.dismiss();

        // Cancels any earlier load so that its late result cannot overwrite a newer one.
        if (mDisposable != null) mDisposable.dispose();
        mBikesRepository.getAll(requireContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> mDisposable = disposable)
                .subscribe(new DisposableSingleObserver<List<Bicloo>>() {
                    @Override
                    public void onSuccess(List<Bicloo> bicloos) {
                        // Skips the result if this observer was cancelled after the data arrived.
                        if (isDisposed()) return;

                        if (mBiclooMapWrapper != null) {
                            mBiclooMapWrapper.setBicloos(bicloos);
                        }

                        setLoading(false);
                        if (mSnackbar != null) mSnackbar.dismiss();

                        // Only a fragment with focus redraws: it clears the old markers and
                        // reloads the items for the visible region, so the new data shows up.
                        if (hasFocus()) {
                            if (mBiclooMapWrapper != null) {
                                mBiclooMapWrapper.removeMarkers();
                            }
                            loadRegionItems();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError " + e.getMessage(), e);
                        if (isDisposed()) return;
                        setLoading(false);

                        // The snackbar attaches to the activity's content frame and is shown only
                        // if that frame exists and the fragment has focus.
                        final View contentFrame = requireActivity().findViewById(R.id.contentFrame);
                        if (contentFrame != null && hasFocus()) {
                            if (mSnackbar != null) mSnackbar.dismiss();
                            mSnackbar = Snackbar.make(contentFrame, R.string.ui_error_noServer_bikes, Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(ContextCompat.getColor(requireActivity(), R.color.acapulco_light))
                                    .setAction(R.string.ui_retry, v -> load());
                            mSnackbar.show();
                        }
                    }
                });
    }
}
