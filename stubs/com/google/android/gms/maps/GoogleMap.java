// Stands in for the Google Maps SDK class GoogleMap under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapView, with nothing drawn: it keeps the camera, padding, zoom limits, style,
 * markers, polylines and circles it is given. Camera moves apply at once; the camera listeners
 * and an animation's callback are then told on the main looper, as the real map does.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    /**
     * These limits are fixed in this stub, while the real map's maximum zoom depends on the map
     * type and the camera's location.
     */
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int markerCount;
    private int polylineCount;
    private int circleCount;

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private final int[] padding = new int[4];
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private boolean loaded;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnPoiClickListener onPoiClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    // ------------------------------------------------------------------ camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.move.from(this), null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update.move.from(this), null);
    }

    /** No animation is drawn: the camera is moved at once, then the callback gets onFinish. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        applyCamera(update.move.from(this), callback);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (maxZoomPreference < this.minZoomPreference) maxZoomPreference = this.minZoomPreference;
        applyCamera(camera, null);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (minZoomPreference > this.maxZoomPreference) minZoomPreference = this.maxZoomPreference;
        applyCamera(camera, null);
    }

    /** The smallest zoom the camera can take (the min zoom preference, 2 by default). */
    public float getMinZoomLevel() {
        return minZoomPreference;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), padding.clone(), density());
    }

    private void applyCamera(CameraPosition next, CancelableCallback callback) {
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, next.zoom));
        CameraPosition clamped = zoom == next.zoom ? next : new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        boolean moved = !clamped.equals(camera);
        camera = clamped;
        if (!moved && callback == null) return;
        mainHandler.post(() -> {
            // The real map calls onCameraMove repeatedly while an animation runs; here each change
            // gives one call, after the camera has already reached its end.
            if (moved && onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (moved && onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            if (callback != null) callback.onFinish();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    // ------------------------------------------------------------------ shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + polylineCount++, options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("ci" + circleCount++, options, circles);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        polylines.clear();
        circles.clear();
    }

    /** What is on the map now (stand-in only: the real map can't list them). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** What is on the map now (stand-in only: the real map can't list them). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** What is on the map now (stand-in only: the real map can't list them). */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    // ------------------------------------------------------------------ settings

    /** Keeps the style; false (and the style unchanged) when its JSON is not a JSON array. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real one, turning it on needs a location permission (SecurityException otherwise). */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    // ------------------------------------------------------------------ listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        onPoiClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called once, on the main looper, when the map's view has been laid out with a size. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) mainHandler.post(this::deliverLoaded);
    }

    /** A Bitmap of the view's size with what the view draws, on the main looper; null before layout. */
    public void snapshot(SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            int width = viewWidth();
            int height = viewHeight();
            if (width <= 0 || height <= 0) {
                callback.onSnapshotReady(null);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    // ------------------------------------------------------------------ for MapView and CameraUpdateFactory

    void onViewLaidOut() {
        if (!loaded && viewWidth() > 0 && viewHeight() > 0) {
            loaded = true;
            mainHandler.post(this::deliverLoaded);
        }
    }

    private void deliverLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    int[] padding() {
        return padding.clone();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ------------------------------------------------------------------ callbacks

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
