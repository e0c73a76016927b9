/*
 * Draws equipment of one type on a shared map, loading only what lies in the visible region. When
 * the map is ready, the subclass's createMapWrapper builds the wrapper that owns the markers.
 * Focus and camera moves then query a local database on an io thread and hand the results to the
 * wrapper on the main thread, but only above MAP_MIN_ZOOM; at or below that zoom the markers are
 * removed. Losing focus disposes pending queries and clears the markers. Selecting by id looks the
 * equipment up, selects it in the wrapper and moves the camera to it.
 */
package net.garvotia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garvotia.R;
import net.garvotia.controller.BackButtonController;
import net.garvotia.data.gateway.database.EquipmentsAreaDatabaseGateway;
import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Place;
import net.garvotia.map.wrapper.MapWrapper;

public abstract class EquipmentMapAdapterFragment extends MapAdapterFragment implements BackButtonController.OnBackPressedListener {

    /**
     * Fixed at construction; both database queries filter by it.
     */
    private final Equipment.Type mEquipmentType;
    /**
     * Null until onMapReady runs, and stays null if createMapWrapper returns null; every use
     * checks for that.
     */
    private MapWrapper<Equipment> mMapWrapper;
    /**
     * Kept so a newer selection can dispose an older lookup, and so onBlur can cancel it.
     */
    private Disposable mSelectDisposable;
    private Disposable mLoadDisposable;
    /**
     * Read in onPrepareOptionsMenu to show or hide the progress item.
     */
    private boolean mIsLoading;

    public EquipmentMapAdapterFragment(final Equipment.Type equipmentType) {
        mEquipmentType = equipmentType;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_home_map, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem progressMenuItem = menu.findItem(android.R.id.progress);
        if (progressMenuItem != null) {
            // setLoading invalidates the menu so this runs again with the new flag.
            progressMenuItem.setVisible(mIsLoading);
        }
    }

    @Override
    public void onMapReady() {
        super.onMapReady();

        final Activity activity = getActivity();
        // The map callback can arrive when the fragment has no activity, in which case no wrapper
        // is created.
        if (activity == null) {
            return;
        }

        mMapWrapper = createMapWrapper(activity, getMapController().getGoogleMap());

        // Only the focused layer loads at once; the others wait for onFocus.
        if (hasFocus()) {
            loadRegionItems();
        }
    }

    protected MapWrapper<Equipment> getMapWrapper() {
        return mMapWrapper;
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        super.onMapClick(latLng);

        if (mMapWrapper != null) {
            // A tap on empty map clears the current selection.
            mMapWrapper.unselect();
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();

        if (mMapWrapper != null) {
            // The camera may have moved while another layer held the map listeners, so the region
            // is refreshed before loading.
            mMapWrapper.setVisibleRegion(getVisibleRegion());
            loadRegionItems();
        }
    }

    @Override
    public void onBlur() {
        super.onBlur();

        // Cancels pending work and leaves no markers from this layer while another one is active.
        if (mSelectDisposable != null) {
            mSelectDisposable.dispose();
        }
        if (mLoadDisposable != null) {
            mLoadDisposable.dispose();
        }
        if (mMapWrapper != null) {
            mMapWrapper.removeMarkers();
        }
    }

    public void addPlaceMarker(final Place place) {
        final GoogleMap googleMap = getMapController().getGoogleMap();
        if (googleMap == null) return;

        final MarkerOptions marker = new MarkerOptions();
        marker.position(place.getLocation())
                .title(place.getName())
                .snippet(place.getVicinity());
        googleMap.addMarker(marker).showInfoWindow();
        // Animates to the place while keeping the current zoom level.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLocation(), googleMap.getCameraPosition().zoom));
    }

    public void selectEquipment(final long equipmentId) {
        // Cancels an earlier lookup so its late result cannot override this selection.
        if (mSelectDisposable != null) {
            mSelectDisposable.dispose();
        }

        new EquipmentsDatabaseGateway().getEquipment(equipmentId, mEquipmentType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> mSelectDisposable = d)
                .subscribe(new DisposableSingleObserver<Equipment>() {
                    @Override
                    public void onSuccess(@NonNull final Equipment equipment) {
                        if (isDisposed()) return;

                        EquipmentMapAdapterFragment.this.selectEquipment(equipment);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // A failed lookup is only logged; the current selection stays as it is.
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    public void selectEquipment(final Equipment equipment) {
        if (mMapWrapper != null) {
            mMapWrapper.select(equipment);
        }
        // The camera moves even when there is no wrapper to mark the selection.
        getMapController().animateCamera(equipment, null);
    }

    @Override
    public void onCameraChange(final CameraPosition position) {
        super.onCameraChange(position);

        if (mMapWrapper == null) {
            return;
        }

        mMapWrapper.setMapZoom(position.zoom);
        mMapWrapper.setVisibleRegion(getVisibleRegion());

        // With MAP_MIN_ZOOM at 13, zoom 13.5 loads the region, while exactly 13 clears the
        // markers.
        if (position.zoom > MAP_MIN_ZOOM) {
            loadRegionItems();
        } else {
            mMapWrapper.removeMarkers();
        }
    }

    protected void loadRegionItems() {
        // Repeats the zoom check because onFocus and onMapReady call this without checking zoom
        // first.
        if (isAdded() && getMapController().isMapReady() && getMapController().getZoom() > MAP_MIN_ZOOM) {
            final LatLngBounds visibleRegion = getVisibleRegion();

            final EquipmentsAreaDatabaseGateway dbGateway = new EquipmentsAreaDatabaseGateway();
            dbGateway.getEquipments(mEquipmentType, visibleRegion)
                    .map(dbGateway::asList)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> mLoadDisposable = d)
                    .subscribe(new DisposableSingleObserver<List<Equipment>>() {
                        @Override
                        public void onSuccess(@NonNull final List<Equipment> equipments) {
                            if (isDisposed()) return;

                            if (mMapWrapper != null) {
                                mMapWrapper.addItems(equipments);
                            }
                        }

                        @Override
                        public void onError(final Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    });
        }
    }

    protected LatLngBounds getVisibleRegion() {
        // Needs the map to be ready; callers reach it only after the map or the wrapper exists.
        return getMapController().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
    }

    protected void setLoading(final boolean isLoading) {
        mIsLoading = isLoading;

        // An unfocused layer only records the flag; its menu is refreshed when it next prepares
        // it.
        if (hasFocus()) {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
        }
    }

    @SuppressWarnings("NullableProblems")
    @Nullable
    protected abstract MapWrapper<Equipment> createMapWrapper(Activity activity, GoogleMap googleMap);

    @Override
    public void onBackPressed() {

    }
}
