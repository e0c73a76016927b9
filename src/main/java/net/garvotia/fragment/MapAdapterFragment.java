/*
 * Base for map layers that share one GoogleMap owned by the host MapActivity's MapController.
 * After the activity is created it requests the map asynchronously, stores it, calls onMapReady,
 * and registers itself for clicks, marker clicks and camera changes if it has focus. onFocus sets
 * the flag and registers those listeners again, so the focused layer receives the map's events;
 * onBlur only clears the flag. The listener methods are empty hooks for subclasses, and detaching
 * clears the map.
 */
package net.garvotia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.garvotia.activity.MapActivity;
import net.garvotia.controller.MapController;
import net.garvotia.utils.LogUtil;

public class MapAdapterFragment extends Fragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, Focusable {

    /**
     * Minimum zoom to display this layer's data.
     */
    public static final float MAP_MIN_ZOOM = 13;

    /**
     * Built from the runtime class, so log lines name the concrete subclass.
     */
    protected final String TAG = LogUtil.makeLogTag(getClass());

    private MapController mMapController;
    private GoogleMap mGoogleMap;

    private boolean mHasFocus;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a MapActivity; any other host fails this cast.
        mMapController = ((MapActivity) getActivity()).getMapController();
        mMapController.getMapAsync(googleMap -> {

            mGoogleMap = googleMap;
            onMapReady();

            // An unfocused layer registers nothing here; onFocus does it later.
            if (mHasFocus) {
                mGoogleMap.setOnMapClickListener(this);
                mGoogleMap.setOnMarkerClickListener(this);
                mGoogleMap.setOnCameraChangeListener(this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        if (mGoogleMap != null) {
            // clear removes everything drawn on the shared map, not only this layer's markers.
            mGoogleMap.clear();
        }
        super.onDetach();
    }

    public boolean hasFocus() {
        return mHasFocus;
    }

    public MapController getMapController() {
        return mMapController;
    }

    public Marker addMarker(final MarkerOptions markerOptions) {
        if (mGoogleMap == null) {
            // Returns null before the map arrives; callers must check for it.
            Log.w(TAG, "Google map is not ready yet.");
            return null;
        }

        return mGoogleMap.addMarker(markerOptions);
    }

    @Override
    public void onFocus() {
        mHasFocus = true;

        // If the map has not arrived yet, registration happens in the getMapAsync callback
        // instead.
        if (mGoogleMap != null) {
            mGoogleMap.setOnMapClickListener(this);
            mGoogleMap.setOnMarkerClickListener(this);
            mGoogleMap.setOnCameraChangeListener(this);
        }
    }

    @Override
    public void onBlur() {
        // Listeners stay registered until another layer's onFocus replaces them, since the map
        // holds one listener of each kind.
        mHasFocus = false;
    }

    public void onMapReady() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Initialises the Maps library with the application context before subclasses create map
        // objects.
        MapsInitializer.initialize(activity.getApplicationContext());
    }

    @Override
    public void onMapClick(final LatLng latLng) {

    }

    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {

    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false keeps the map's default marker behaviour of centring and showing the
        // info window.
        return false;
    }

    @Override
    public void onMarkerDrag(final Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {

    }

    @Override
    public void onMarkerDragStart(final Marker marker) {

    }

}
