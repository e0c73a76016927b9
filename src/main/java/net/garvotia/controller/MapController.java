/*
 * Wraps a MapView and its GoogleMap, hiding the map's asynchronous arrival from callers. Callers
 * queue work with getMapAsync; queued callbacks run once the map object has arrived and the view
 * has been measured, whichever happens last. Camera, marker, polyline and padding methods check
 * readiness first, and when the map is not there yet they log a warning and return false, null or
 * nothing. Padding values are stored regardless and applied when the map arrives.
 */
package net.garvotia.controller;

import android.location.Location;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.Equipment;
import net.garvotia.utils.LogUtil;

public class MapController {

    private static final String TAG = LogUtil.makeLogTag(MapController.class);

    // UI
    private MapView mMapView;
    /**
     * Null until the MapView delivers its map; isMapReady tests this.
     */
    private GoogleMap mMap;
    /**
     * Set by the map-loaded callback and reset whenever a new view is attached.
     */
    private boolean mMapLoaded;
    /**
     * True once the view has been measured with a non-zero height.
     */
    private boolean mMapViewPreDrawn;
    private int mMapPaddingTop;
    private int mMapPaddingBottom;

    // Callbacks
    private final List<OnMapReadyCallback> mOnMapReadyCallbacks = new ArrayList<>();
    private final List<OnMapLoadedCallback> mOnMapLoadedCallbacks = new ArrayList<>();
    /**
     * Marks the map loaded and flushes the queued loaded-callbacks, clearing them so each runs
     * only once.
     */
    private final OnMapLoadedCallback mOnMapLoaded = new OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            mMapLoaded = true;

            for (OnMapLoadedCallback onMapLoadedCallback : mOnMapLoadedCallbacks) {
                onMapLoadedCallback.onMapLoaded();
            }
            mOnMapLoadedCallbacks.clear();
        }
    };

    public MapController(MapView mapView) {
        setMapView(mapView);
    }

    /**
     * Called from both the pre-draw listener and the map callback; only the later of the two finds
     * both conditions true and drains the queue, clearing it so each callback runs once.
     */
    private void onMapChange() {
        if (mMapViewPreDrawn && mMap != null && mOnMapReadyCallbacks != null) {
            for (OnMapReadyCallback onMapReadyCallback : mOnMapReadyCallbacks) {
                onMapReadyCallback.onMapReady(mMap);
            }
            mOnMapReadyCallbacks.clear();
        }
    }

    /**
     * Runs the callback at once if the map object exists, even before the view has been measured;
     * otherwise queues it for onMapChange.
     */
    public void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
        if (mMap != null) {
            onMapReadyCallback.onMapReady(mMap);
        } else {
            mOnMapReadyCallbacks.add(onMapReadyCallback);
        }
    }

    public boolean isMapLoaded() {
        return mMapLoaded;
    }

    public boolean isMapReady() {
        return mMap != null;
    }

    /**
     * Unlike the other accessors, this one throws rather than returning a default when the map is
     * absent.
     */
    public float getZoom() {
        if (mMap == null) {
            throw new IllegalStateException("Map not ready.");
        }
        return mMap.getCameraPosition().zoom;
    }

    public void setZoom(final float zoom) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return;
        }

        CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
        mMap.moveCamera(update);
    }

    /**
     * Moves to the equipment's coordinates at a fixed zoom of 16, animated over 500 ms.
     */
    public boolean animateCamera(Equipment equipment, GoogleMap.CancelableCallback cancelableCallback) {
        LatLng latLng = new LatLng(equipment.getLatitude(), equipment.getLongitude());
        return animateCamera(latLng, cancelableCallback);
    }

    private boolean animateCamera(LatLng latLng, GoogleMap.CancelableCallback callback) {
        return animateCamera(latLng, 16, callback);
    }

    public boolean animateCamera(LatLng latLng, float zoom, GoogleMap.CancelableCallback callback) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMap.animateCamera(update, 500, callback);

        return true;
    }

    @Deprecated
    public boolean animateCamera(LatLngBounds latLngBounds) {
        return animateCamera(latLngBounds, 25);
    }

    /**
     * newLatLngBounds throws IllegalStateException when the map has not been laid out yet; the
     * call is tried a second time, and false is returned only if that also fails.
     */
    public boolean animateCamera(LatLngBounds latLngBounds, int padding) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
            mMap.animateCamera(update, 500, null);

            return true;
        } catch (IllegalStateException e) {
            try {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
                mMap.animateCamera(update, 500, null);
                return true;
            } catch (IllegalStateException e2) {
                return false;
            }
        }
    }

    public void moveCamera(LatLng latLng, float zoom) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return;
        }

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMap.moveCamera(update);
    }

    public boolean moveCamera(LatLngBounds latLngBounds, int padding) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
            mMap.moveCamera(update);
            return true;
        } catch (IllegalStateException e) {
            try {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
                mMap.moveCamera(update);
                return true;
            } catch (IllegalStateException e2) {
                return false;
            }
        }

    }

    /**
     * Animates to the point at zoom 15 with no tilt or bearing, using the map's default duration.
     */
    public boolean animateCamera(Location location) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        LatLng mMapCenter = new LatLng(location.getLatitude(), location.getLongitude());
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(mMapCenter, 15, 0, 0));
        mMap.animateCamera(update);

        return true;
    }

    public boolean centerCamera(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        return centerCamera(latLng);
    }

    /**
     * Uses the same camera position as the animated variant but applies it instantly.
     */
    public boolean centerCamera(LatLng latLng) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 15, 0, 0));
        mMap.moveCamera(update);

        return true;
    }

    /**
     * Fits the bounds with no padding and, unlike the other bounds methods, gives up after the
     * first IllegalStateException.
     */
    public boolean centerCamera(LatLngBounds latLngBounds) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return false;
        }

        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 0);
            mMap.moveCamera(update);
        } catch (IllegalStateException e) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when the map is not ready, so callers must handle a missing polyline; addMarker
     * behaves the same way.
     */
    public Polyline addPolyline(PolylineOptions polyline) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return null;
        }

        return mMap.addPolyline(polyline);
    }

    public GoogleMap getGoogleMap() {
        return mMap;
    }

    public Marker addMarker(MarkerOptions marker) {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return null;
        }

        return mMap.addMarker(marker);
    }

    /**
     * The value is kept even if the map is not ready; setMapView's map callback applies it later
     * through updateMapPadding.
     */
    public void setMapPaddingBottom(int paddingBottom) {
        this.mMapPaddingBottom = paddingBottom;
        updateMapPadding();
    }

    public void setMapPaddingTop(int paddingTop) {
        this.mMapPaddingTop = paddingTop;
        updateMapPadding();
    }

    private void updateMapPadding() {
        if (!isMapReady()) {
            Log.w(TAG, "Map is not ready");
            return;
        }

        // Only top and bottom padding are used; left and right stay 0.
        mMap.setPadding(0, mMapPaddingTop, 0, mMapPaddingBottom);
    }

    /**
     * Attaching a view resets the loaded flag and registers both readiness signals; passing null
     * stores it and registers nothing.
     */
    public void setMapView(MapView vMap) {
        mMapView = vMap;
        mMapLoaded = false;

        if (mMapView == null) {
            return;
        }

        mMapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mMapView.getMeasuredHeight() > 0) {
                    mMapView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mMapViewPreDrawn = true;
                    onMapChange();
                }
                // Returning false cancels this draw pass; the listener removes itself after the
                // first measured pass, so it fires only once.
                return false;
            }
        });

        mMapView.getMapAsync((googleMap) -> {
            // Applies the map style from the raw resource before the map is published to callers.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mMapView.getContext(), R.raw.google_map_style));

            mMap = googleMap;
            // The loaded callback is attached only once the map exists, since it is set on the
            // GoogleMap itself.
            mMap.setOnMapLoadedCallback(mOnMapLoaded);
            updateMapPadding();

            onMapChange();
        });
    }
}
