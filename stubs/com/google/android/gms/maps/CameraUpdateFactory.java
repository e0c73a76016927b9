// Stands in for the Google Maps SDK class CameraUpdateFactory under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Unlike the real factory, which throws until the Maps SDK is initialized, these methods build
     * updates at any time.
     */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition camera = map.getCameraPosition();
            return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) throw new NullPointerException("latLng must not be null");
        return new CameraUpdate(map -> {
            CameraPosition camera = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, camera.tilt, camera.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) throw new NullPointerException("cameraPosition must not be null");
        return new CameraUpdate(map -> cameraPosition);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the view, less the map
     * padding and {@code padding} pixels on each side. Like the real one, it throws
     * IllegalStateException when applied to a map whose view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) throw new NullPointerException("bounds must not be null");
        return new CameraUpdate(map -> {
            int width = map.viewWidth();
            int height = map.viewHeight();
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            int[] mapPadding = map.padding();
            double availableWidth = Math.max(1, width - mapPadding[0] - mapPadding[2] - 2 * padding);
            double availableHeight = Math.max(1, height - mapPadding[1] - mapPadding[3] - 2 * padding);

            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            if (east < west) east += 360.0;
            double spanX = Projection.mercatorX(east) - Projection.mercatorX(west);
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double spanY = south - north;

            double tile = Projection.worldSize(0f, map.density());
            double zoom = Math.min(
                    spanX > 0 ? log2(availableWidth / (tile * spanX)) : Double.POSITIVE_INFINITY,
                    spanY > 0 ? log2(availableHeight / (tile * spanY)) : Double.POSITIVE_INFINITY);
            LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2.0), (west + east) / 2.0);
            return new CameraPosition(center, (float) Math.min(zoom, Float.MAX_VALUE), 0f, 0f);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
