/*
 * Base for AsyncUITask jobs that turn items into map markers and circles. The helpers act directly
 * on the GoogleMap, so they belong in the UI-thread callbacks, not in doInBackground.
 */
package net.garvotia.task;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class AddMarker<T> extends AsyncUITask<Iterable<T>, T, AddMarkerResult<T>> {

    private final GoogleMap mMap;

    public AddMarker(final GoogleMap googleMap, final Iterable<T> iterableItems) {
        super(iterableItems);
        this.mMap = googleMap;
    }

    protected Marker addMarker(final MarkerOptions markerOptions) {
        return mMap.addMarker(markerOptions);
    }

    protected Circle addCircle(final CircleOptions circleOptions) {
        return mMap.addCircle(circleOptions);
    }

    /**
     * Reads the camera zoom at call time, so a saved value goes stale if the user zooms.
     */
    protected float getZoom() {
        return mMap.getCameraPosition().zoom;
    }
}
